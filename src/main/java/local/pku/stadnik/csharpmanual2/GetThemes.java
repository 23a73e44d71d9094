package local.pku.stadnik.csharpmanual2;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Worker thread that downloads the manual's contents page and keeps, for each link on it in page
 * order, its title and its absolute address; the two arrays stay index-aligned.
 */
public class GetThemes extends Thread {

    private String[] themes = new String[0], urls = new String[0];

    // Загрузка страницы содержания и разбор ссылок на темы
    @Override
    public void run() {
        String page = System.getProperty("themes.url", "http://localhost:8000/"); // Адрес страницы содержания
        try {
            Elements links = Jsoup.connect(page).get().select("a[href]"); // Все ссылки страницы по порядку
            String[] t = new String[links.size()], u = new String[links.size()];
            for (int i = 0; i < links.size(); i++) {
                Element link = links.get(i);
                t[i] = link.text(); // Заголовок темы...
                u[i] = link.absUrl("href"); // ...и её полный адрес
            }
            themes = t;
            urls = u;
        } catch (Exception e) { // При ошибке загрузки списки остаются пустыми
        }
    }

    // Заголовки тем
    public String[] resThemes() {
        return themes;
    }

    // Ссылки на темы
    public String[] resUrl() {
        return urls;
    }
}

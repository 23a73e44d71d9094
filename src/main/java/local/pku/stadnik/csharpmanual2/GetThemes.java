/*
 * Fetches the contents page on a worker thread and keeps its link titles and addresses in two
 * fields. It then hands control back to the screen's thread, where resThemes and resUrl are read
 * only after that hand-back.
 */
package local.pku.stadnik.csharpmanual2;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Worker thread that downloads the manual's contents page and keeps, for each link on it in page
 * order, its title and its absolute address; the two arrays stay index-aligned. When done, it
 * presses «Темы» again on the screen's thread, so the screen never waits for the network.
 */
public class GetThemes extends Thread {

    /**
     * Both fields start as empty arrays, so a failed or unfinished fetch yields zero themes rather
     * than null.
     */
    private String[] themes = new String[0], urls = new String[0];
    private final MainActivity activity; // Экран, которому поток вернёт темы

    public GetThemes(MainActivity activity) {
        this.activity = activity;
    }

    // Загрузка страницы содержания и разбор ссылок на темы
    @Override
    public void run() {
        // The themes.url system property overrides the default address; the tests point it at
        // their own server.
        String page = System.getProperty("themes.url", "http://localhost:8000/"); // Адрес страницы содержания
        try {
            Elements links = Jsoup.connect(page).get().select("a[href]"); // Все ссылки страницы по порядку
            // The links go into local arrays first and replace the fields only after the whole
            // loop. An exception midway therefore leaves both fields at their initial empty arrays
            // rather than half filled.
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
        activity.runOnUiThread(new Runnable() { // Повторяем нажатие «Темы» в потоке экрана
            @Override
            public void run() {
                try {
                    // This join binds to the enclosing GetThemes thread, since Runnable has none.
                    // Once it returns, the writes to themes and urls made in run happen-before the
                    // screen reads them.
                    join(); // Поток уже заканчивает работу
                } catch (InterruptedException e) {
                }
                activity.BtnClick(null);
            }
        });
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

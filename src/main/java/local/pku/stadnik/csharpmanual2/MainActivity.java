package local.pku.stadnik.csharpmanual2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A single activity swaps between four layouts; la always holds the id passed to the latest
 * setContentView, and back handling and state saving branch on it.
 */
public class MainActivity extends AppCompatActivity {

    String[] th, ur;
    ArrayAdapter<String> adapter;
    public ListView lv;
    int la;
    public TextView tv;
    public GetThemes gt;
    public WebView wv;

    // Функция создания приложения
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main); // Отображаем главный лейаут
        la = R.layout.main;
    }

    // Функция обработчика нажатия на кнопку "Темы"
    public void BtnClick(View v)
    {
        // Themes are fetched only once; later clicks reuse th and ur without a network check.
        if(th == null) {
            if (!hasConnection(this)) {
                Toast toast = Toast.makeText(this, "Отсутствует подключение к Интернет", Toast.LENGTH_LONG); // Отображение сообщения
                toast.show();
                return;
            } // Запрос данных из интернета, если они ещё не отображены
            if (gt == null) {
                gt = new GetThemes(this); // Запускаем отдельный поток, который будет добавлять темы в список и возвращать список
                gt.start(); // По окончании он повторит нажатие
            }
            if (gt.isAlive()) return; // Пока поток работает, экран его не ждёт
            try {
                // The worker has ended or is ending by now, so join returns at once and the
                // results below are read only after it has finished.
                gt.join(); // Ожидание конца выполнения
            } catch (Exception e) {
            }
            // Both results are copied into fresh arrays owned by the activity; th and ur must stay
            // index-aligned, one link per title.
            th = new String[gt.resThemes().length]; // Находим массив тем...
            System.arraycopy(gt.resThemes(), 0, th, 0, gt.resThemes().length);
            ur = new String[gt.resUrl().length]; // ...и ссылок...
            System.arraycopy(gt.resUrl(), 0, ur, 0, gt.resUrl().length);
        }
        // The layout must be set before setList, which looks up listView1 in the current content
        // view.
        setContentView(R.layout.themes); // ...и выводим список на экран
        la = R.layout.themes;
        setList();
    }

    // Функция обработчика нажатия на кнопку "О приложении"
    public void aboutClick(View v)
    {
        setContentView(R.layout.about); // Отображаем лейаут с информацией о приложении
        la = R.layout.about;
    }

    // Если активити заморозилось (повернулся экран)
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving la lets the restore step inflate the same screen the user was on.
        outState.putInt("la", la); // Сохраняем информацию о лейауте
        if(th!=null)
        {
            Log.e("Save", "Arrays");
            outState.putStringArray("th", th); // Сохраняем массив тем...
            outState.putStringArray("ur", ur); // ...и ссылок
            Log.e("Save", "Length " + String.valueOf(th.length));
        }
        // Only the article screen saves its title and page address, the last address the WebView
        // loaded.
        if(la==R.layout.themeview)
        {
            outState.putString("theme", ((TextView)findViewById(R.id.textView)).getText().toString()); // Сохраняем тему заголовка...
            outState.putString("url", wv.getUrl()); // ...и её url (null, если загрузка ещё не началась)
        }
    }

    // Восстановление состояния активити (после поворота экрана)
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onCreate always shows main, so the saved layout is applied again here.
        la = savedInstanceState.getInt("la"); // Восстанавливаем лейаут
        setContentView(la); // Отображаем его
        // The arrays are restored before setList runs below, since the list adapter reads th.
        if(savedInstanceState.getStringArray("th")!=null)
        {
            Log.e("Load", "Arrays");
            th = savedInstanceState.getStringArray("th"); // Если были темы, восстанавливаем их
            ur = savedInstanceState.getStringArray("ur"); // ...и ссылки
            Log.e("Load", "Length " + String.valueOf(th.length));
        }
        if(la==R.layout.themeview)
        {
            wv = (WebView)findViewById(R.id.WebView1);
            // The recreated WebView is a new object, so the download handler, JavaScript and the
            // page client have to be attached again.
            wv.setDownloadListener(new DownloadListener() { // Обработчик скачивания файлов, для его проведения приложение
                // перенаправит ссылку на файл любому установленному на телефоне обозревателю
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    Intent i = new Intent(Intent.ACTION_VIEW); // Новый intent
                    i.setData(Uri.parse(url)); // Передаём ему ссылку на файл
                    startActivity(i); // Запускаем обработчик
                }
            });
            wv.getSettings().setJavaScriptEnabled(true); // Включаем обработку JS
            wv.setWebViewClient(new SimpleWebViewClient()); // Переходы по ссылкам остаются в приложении
            wv.loadUrl(savedInstanceState.getString("url")); // Берем url страницы...
            ((TextView)findViewById(R.id.textView)).setText(savedInstanceState.getString("theme")); // ...и заголовок
        }
        else if(la==R.layout.themes)
        {
            setList(); // Если было отображено меню выбора тем, просто отобразим список
        }
    }

    // Функция обработчика нажатия кнопки назад
    @Override
    public void onBackPressed() {
        // Back goes from article to list to main; only on main does it reach the default handling,
        // which closes the activity.
        if(la==R.layout.themeview) // Если открыта тема, возвращает нас назад к списку тем
        {
            setContentView(R.layout.themes); // Перезаходим, считывая данные из массивов
            la = R.layout.themes;
            setList();
        }
        else if(la==R.layout.themes) // Если в списке тем - на главную
        {
            setContentView(R.layout.main);
            la = R.layout.main;
        }
        else if(la==R.layout.about) // Если о приложении - на главную
        {
            setContentView(R.layout.main);
            la = R.layout.main;
        }
        else if(la==R.layout.main)
        {
            super.onBackPressed(); // Если на главной - закрываем приложение
        }
    }

    // Проверка на доступность интернета

    public static boolean hasConnection(final Context context)
    {
        // Checks Wi-Fi, then mobile, then whatever network is active; true if any of them reports
        // connected.
        boolean result = false; // Возвращаемый результат
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); // Менеджер подключений
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // Ищем wifi
        if (networkInfo != null && networkInfo.isConnected()) {
            result = true;
        } else {
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // Ищем мобильный интернет
            if (networkInfo != null && networkInfo.isConnected()) {
                result = true;
            } else {
                networkInfo = cm.getActiveNetworkInfo(); // Ищем любой подключенный интернет
                if (networkInfo != null && networkInfo.isConnected()) {
                    result = true;
                }
            }
        }
        return result;
    }

    // Функция для отображения списка тем
    public void setList()
    {
        lv = (ListView)findViewById(R.id.listView1); // Привязываем список
        // The adapter shows th in order, so a clicked position is also the matching index into ur.
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,th); // Адаптер, который позволяет отображать массив как список

        adapter.getPosition("Литература");
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The link comes from ur at the same position as the title taken from th below.
                String selectedItem = ur[position]; // Если нажата тема, передаём её ссылку на обработку
                setContentView(R.layout.themeview); // Показываем лейаут темы
                la = R.layout.themeview;
                wv = (WebView)findViewById(R.id.WebView1);
                wv.setDownloadListener(new DownloadListener() { // Обработчик скачивания файлов на случай, если встретим ссылку на файл
                                           @Override
                                           public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                                               Intent i = new Intent(Intent.ACTION_VIEW);
                                               i.setData(Uri.parse(url));
                                               startActivity(i);
                                           }
                                       }
                );
                wv.getSettings().setJavaScriptEnabled(true); // Включаем обработку JS
                // Loading through this client keeps link navigation inside the WebView.
                final SimpleWebViewClient webViewClient = new SimpleWebViewClient(); // Пользовательский обработчик ссылки
                wv.setWebViewClient(webViewClient); // Он используется при переходе по страницам, регулируя обработку новых адресов
                wv.getSettings().setDisplayZoomControls(true); // Отображаем кнопки зума
                wv.getSettings().setSupportZoom(true); // Способствуем зуму
                wv.getSettings().setBuiltInZoomControls(true); // Встроенные кнопки зума
                wv.loadUrl(selectedItem); // Загружаем url темы
                ((TextView) findViewById(R.id.textView)).setText(th[position]); // Пишем заголовок

            }
        });
    }

    // Нужно для обработки url при переходе по ссылкам
    private class SimpleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { // Переопределяем обработчик ссылок, иначе переходы будут сразу идти в сторонние приложения
            // Returning false lets the WebView load the address itself instead of handing it to
            // another app.
            return false;
        }
    }
}

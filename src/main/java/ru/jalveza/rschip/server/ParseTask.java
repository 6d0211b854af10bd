/*
 * Loads one level of a three-level catalogue on its own thread and reports the parsed elements to
 * a LoaderInterface. Callers chain setLvl before setParameter, add a listener, parent, context and
 * cache flag, then start the thread. When caching is on and a cache file exists, run first
 * delivers the cached copy and then still queries the server, so a listener can get
 * loadingFinished twice. Static helpers perform the HTTP GET, parse JSON into Mark, Model or
 * Modification, and read files; BluetoothConfigLoader also uses getResponse.
 */
package ru.jalveza.rschip.server;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jalveza.rschip.interfaces.LoaderInterface;
import ru.jalveza.rschip.utils.DeviceStatus;

public class ParseTask extends Thread
{
    public static final String serverUrl = "http://api-host.example/";
    /**
     * Indexed by lvl, so only levels 0, 1 and 2 have an endpoint.
     */
    private static String urlStrings[] = {serverUrl + "api/marks/", serverUrl + "api/models/", serverUrl + "api/modifications/"};

    LoaderInterface loaderListener;
    int lvl = 0;
    /**
     * Default level-0 query built when the task is created; setParameter overwrites it.
     */
    String params = "?type=" + (DeviceStatus.isTurbo() ? "turbo" : "atmo");
    Context context = null;
    boolean isCacheNeeded = false;

    ResponseElement parent = null;

    /**
     * Попытка получить данные с сервера<br/>
     * urlString - тут указан api, куда обращаемся<br/>
     * params - параметры
     */
    public static String getResponse(String urlString, String params)
    {
        Log.d("test", urlString + params);
        // Returns the body lines joined without separators on HTTP 200, and "" for any other
        // status or an IOException.
        String response = "";
        InputStream inputStream;
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(urlString + params);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            StringBuffer buffer = new StringBuffer();
            // For codes of 400 and above, getInputStream has already thrown and the catch gives
            // ""; this check handles the other non-200 codes.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200)
            {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                buffer.append(line);
            }
            response = buffer.toString();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (urlConnection != null) urlConnection.disconnect();
        }
        Log.i("response", response);
        return response;
    }

    /**
     * @param responseString Ответ от сервера<br/>
     * @param lvl            Уровень выпадающих меню
     * @return Возвращает итерабельный массив, полученный из ответа, или null, если ответ не удалось разобрать<br/>
     */
    public static ArrayList<ResponseElement> parseResponse(final String responseString, final int lvl, final ResponseElement parent)
    {
        // Returns null, not a partial list, when the text is not JSON or any element lacks id or
        // title.
        ArrayList<ResponseElement> responseArray = new ArrayList<ResponseElement>();
        try
        {
            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray dataJsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < dataJsonArray.length(); i++)
            {
                JSONObject element = dataJsonArray.getJSONObject(i);
                String id = element.getString("id");
                String title = element.getString("title");

                // hp and nm default to "" when absent and are passed on only at level 2.
                String hp = "";
                if (element.has("hp"))
                    hp = element.getString("hp");
                String nm = "";
                if (element.has("nm"))
                    nm = element.getString("nm");

                // Any lvl outside 0 to 2 leaves this null, and that null is added to the list.
                ResponseElement responseElement = null;
                switch (lvl)
                {
                    case 0:
                        responseElement = new Mark(id, title);
                        break;
                    case 1:
                        responseElement = new Model(id, title, parent);
                        break;
                    case 2:
                        responseElement = new Modification(id, title, hp, nm, parent);
                        break;
                }
                responseArray.add(responseElement);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            responseArray = null;
        }
        return responseArray;
    }

    /**
     * @param file кэш-файл
     * @return возвращает строку с ответом сервера
     */
    public static String getStringFromFile(File file)
    {
        // Returns null for a null file or a read error; otherwise it returns the file's lines
        // joined without line breaks.
        String responseString = null;
        if (file != null)
        {
            InputStream inputStream;
            try
            {
                inputStream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder out = new StringBuilder();
                String line;
                boolean isEOF = false;
                while (!isEOF)
                {
                    line = reader.readLine();
                    isEOF = line == null;
                    if (line != null) out.append(line);
                }
                reader.close();
                inputStream.close();
                responseString = out.toString();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return responseString;
    }

    public ParseTask setLvl(int lvl)
    {
        this.lvl = lvl;
        return this;
    }

    /**
     * The query depends on lvl, so setLvl must come first. For example, lvl 1 with "5" on a
     * non-turbo device gives ?mark=5&type=atmo; level 0 ignores the parameter, and any other lvl
     * leaves params unchanged.
     */
    public ParseTask setParameter(String parameter)
    {
        switch (lvl)
        {
            case 0:
                this.params = "?type=" + (DeviceStatus.isTurbo() ? "turbo" : "atmo");
                break;
            case 1:
                this.params = "?mark=" + parameter + "&type=" + (DeviceStatus.isTurbo() ? "turbo" : "atmo");
                break;
            case 2:
                this.params = "?model=" + parameter + "&type=" + (DeviceStatus.isTurbo() ? "turbo" : "atmo");
                break;
        }
        return this;
    }

    public ParseTask setContext(Context context)
    {
        this.context = context;
        return this;
    }

    public ParseTask setListener(LoaderInterface listener)
    {
        this.loaderListener = listener;
        return this;
    }

    public ParseTask setIsCacheNeeded(boolean isCacheNeeded)
    {
        this.isCacheNeeded = isCacheNeeded;
        return this;
    }

    public ParseTask setParent(ResponseElement parent)
    {
        this.parent = parent;
        return this;
    }

    @Override
    public void run()
    {
        // The cache is read only when it was requested and a context is set; the file is named
        // "cache" followed by the level.
        if (isCacheNeeded && context != null)
        {
//            Загрузка кэш-файла
            File cachedJson = new File(context.getCacheDir(), "cache" + lvl);
            if (cachedJson.exists())
            {
                String resultJson = getStringFromFile(cachedJson);
                // Checks for interruption between steps, so a cancelled task delivers nothing.
                if (isInterrupted()) return;
                ArrayList<ResponseElement> parsedElements = parseResponse(resultJson, lvl, parent);
                if (isInterrupted()) return;
                // An unparsable cache file is skipped without a callback, and the server request
                // still follows.
                if (parsedElements != null) loaderListener.loadingFinished(lvl, parsedElements);
            }
        }

//        Загрузка файла с сервера
        String resultJson = getResponse(urlStrings[lvl], params);

        // getResponse returns "" on any failure, and that is reported as unableToConnect.
        if (resultJson.isEmpty())
        {
            if (!isInterrupted())
                loaderListener.unableToConnect();
        } else
        {
            // Only level 0 responses are written, so level 0 is the only cache file this class
            // creates.
            if (lvl == 0)
            {
                try
                {
//                  Если строки результата не пустые
                    FileWriter file = new FileWriter(new File(context.getCacheDir(), "cache" + lvl));
                    file.write(resultJson);
                    file.flush();
                    file.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (!isInterrupted())
            {
                ArrayList<ResponseElement> parsedElements = parseResponse(resultJson, lvl, parent);

                // A parse failure is reported as unableToConnect, the same as a network failure.
                if (!isInterrupted() && parsedElements == null)
                    loaderListener.unableToConnect();
                else if (!isInterrupted())
                    loaderListener.loadingFinished(lvl, parsedElements);
            }
        }

    }
}

package xnj.lazydog.usbserialport;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * The ad options: whether the splash ad is shown, and the ids it is shown with.
 */
public class AdOption {
    public boolean splash_en=false;
    public String appid;
    public String splash_id;

    static AdOption parse(String json) throws JSONException {
        JSONObject object=new JSONObject(json);
        AdOption option=new AdOption();
        option.splash_en=object.optBoolean("splash_en",false);
        option.appid=object.optString("appid",null);
        option.splash_id=object.optString("splash_id",null);
        return option;
    }

    /**
     * Holds the options that an earlier fetch cached, else the defaults, and reads the url in a
     * thread of its own. A fetched answer is cached and replaces the options; a failed one keeps
     * them, so a change takes effect at the next launch.
     */
    public static class AdOptionFetcher {
        public AdOption options=new AdOption();
        SharedPreferences preferences;

        public AdOptionFetcher(Context context,final String url){
            preferences=context.getSharedPreferences("ad_options",Context.MODE_PRIVATE);
            String cached=preferences.getString("options",null);
            try{
                if(cached!=null)options=parse(cached);
            }catch (JSONException e){
                e.printStackTrace();
            }
            Thread t=new Thread(){
                @Override
                public void run(){
                    fetch(url);
                }
            };
            t.start();
        }

        void fetch(String url){
            try{
                BufferedReader reader=new BufferedReader(new InputStreamReader(new URL(url).openStream(),"UTF-8"));
                StringBuilder json=new StringBuilder();
                String line;
                while((line=reader.readLine())!=null){
                    json.append(line);
                }
                reader.close();
                AdOption fetched=parse(json.toString());
                preferences.edit().putString("options",json.toString()).apply();
                options=fetched;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}

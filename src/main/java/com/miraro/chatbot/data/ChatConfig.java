/*
 * Holds chat settings, mostly as Prefs entries: a device UUID, the last timestamp, the app id,
 * three FAQ database keys and the user and local language. init must run first while an activity
 * is held, to set up Prefs and resolve the external data directory. The UUID is also mirrored into
 * a serialized HashMap file there, so it can be recovered when the preference is missing. A real
 * language change clears loaded flags, resets the three database keys to "0" and starts
 * language-switch and report tasks on new threads.
 */
package com.miraro.chatbot.data;

import android.app.Activity;
import android.text.TextUtils;

import com.miraro.chatbot.faq2.ChatState;
import com.miraro.chatbot.faq2.SwitchLanguageTask;
import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.core.SdkManager;
import com.miraro.chatbot.tasks.background.ReportTask;
import com.miraro.chatbot.helper.ChatFlags;
import com.miraro.chatbot.helper.ChatUtils;
import com.miraro.chatbot.helper.Prefs;
import com.miraro.chatbot.helper.StringUtils;
import com.miraro.chatbot.callback.event.TimeStampEvent;
import com.miraro.chatbot.view.ActivityHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class ChatConfig {   //聊天配置类

    
    public static boolean ready = false;
    public static boolean loaded = false;
    public static String language;

    private static ChatConfig instance = null;

    public static ChatConfig getInstance(){
        if(instance == null){
            instance = new ChatConfig();
        }
        return instance;
    }

    private ChatConfig(){

    }

    /**
     * In-memory copy of the map stored in dataDir/elva_data, loaded lazily by getUuid or created
     * empty by saveUuid; only the ELVA_UUID entry is used here.
     */
    private HashMap<String,String> cache;
    /**
     * Stays null until init runs with an activity, and also when external storage is unavailable;
     * saveCache and loadCache then do nothing.
     */
    private String dataDir = null;


    public void init(){
        // Cleared even when no activity is held, before the early return.
        loaded = false;

        Activity activity = ActivityHolder.getActivity();
        if(activity == null){
            return;
        }

        Prefs.init(activity);
        dataDir = resolveDataDir(activity);
    }

    private String resolveDataDir(Activity activity){
        File external = activity.getExternalFilesDir(null);
        if (external == null) return null;
        return external.toString() + "/SupportKit/data/";
    }

    /**
     * Tries three sources in order: the Prefs key suuid, then the ELVA_UUID entry of the cached
     * file, then a newly generated id stored in both. An id found only in the file is returned
     * without being copied into Prefs; once cache is loaded, later calls use it without reading
     * the file again.
     */
    public String getUuid(){

        String value = Prefs.getString("suuid");
        if(isNotEmpty(value)){
            
            return value;
        }else{
            // notice: if shared preference not found, then load the cached data file and get value
            if(cache == null){
                cache = loadCache();
            }
            if(cache != null){
                value = cache.get("ELVA_UUID");
                if(isNotEmpty(value)){
                    
                    return value;
                }
            }

            value = generateUuid();
            saveUuid(value);
            return value;
        }
    }

    /**
     * Prefs is written before the file, so a skipped or failed file write still leaves the id in
     * Prefs and in the in-memory cache.
     */
    private void saveUuid(String value){
        Prefs.putString("suuid",value);
        if(cache == null){
            cache = new HashMap<>();
        }
        cache.put("ELVA_UUID",value);
        saveCache();
    }

    private void saveCache(){
        if(StringUtils.isEmpty(dataDir)){
            return;
        }

        ObjectOutputStream oos = null;

        File dir = new File(dataDir);
        // A failed mkdirs or an unwritable directory skips the file write silently.
        if(!dir.exists() && !dir.mkdirs()){
            return;
        }
        if(!dir.canWrite()){
            return;
        }

        File file = new File(dir,"elva_data");
        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(cache);
        }catch (Throwable e){
            e.printStackTrace();
        }finally {
            if(oos != null){
                try {
                    oos.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if(fos != null){
                try {
                    fos.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

    }

    private HashMap<String,String> loadCache(){
        if(StringUtils.isEmpty(dataDir)){
            return null;
        }

        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            File dir = new File(dataDir);
            if(!dir.canRead()){
                return null;
            }

            File file = new File(dir,"elva_data");
            if(!file.exists()){
                return null;
            }

            fis = new FileInputStream(file);
            // Class resolution is limited to the HashMap and String class names. Any other class,
            // or any proxy, throws InvalidClassException, which the catch below turns into null,
            // as it does for a missing or unreadable file.
            ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in cached data");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in cached data");
                }
            };

            return (HashMap<String,String>) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if(ois != null){
                try {
                    ois.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }else if(fis != null){
                try {
                    fis.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The timestamp is stored as a string; returns 0 when none has been saved.
     */
    public long getLastTimeStamp(){
        String tsp = Prefs.getString("gm_chat_time_stamp");
        if(!TextUtils.isEmpty(tsp)){
            return Long.parseLong(tsp);
        }else{
            return 0;
        }

    }

    public void setTimeStamp(String timeStamp){
        String value = Prefs.getString("gm_chat_time_stamp");
        // The write and the TimeStampEvent callback happen only when the value changes, so sending
        // the same timestamp again fires nothing.
        if(TextUtils.isEmpty(value) || !value.equals(timeStamp)){
            Prefs.putString("gm_chat_time_stamp",timeStamp);
            TimeStampEvent timeStampEvent = new TimeStampEvent(timeStamp);
            SdkManager.getInstance().runCallbackTask(timeStampEvent);
        }
    }

    /**
     * For any non-empty value the user info is updated, but the reset below runs only when the
     * value differs from the stored userLanguage under StringUtils.isSameText.
     */
    public void changeLanguage(String value){

        if(TextUtils.isEmpty(value)){
            return;
        }

        ChatbotSdk.getInstance().getUserInfo().setLanguage(value);

        String userLanguage = getUserLanguage();
        if(!StringUtils.isSameText(value,userLanguage)){
            language = "";
            loaded = false;
            Prefs.putBoolean("faqIsLoaded",false);
            setUserLanguage(value);

            ChatFlags.setLastSearch("");
            ChatFlags.setUnread(false);
            ChatState.loaded = false;

            // The same three keys getLanguage resets when the device-locale language changes.
            resetFaqDbKey();
            resetFaqYYDbKey();
            resetFaqDbKeyForm();

            new Thread(new SwitchLanguageTask()).start();
            new Thread(new ReportTask()).start();
        }
    }

    /**
     * Resolves in order: user info, then stored userLanguage, then the device locale, each
     * converted by ChatUtils.toLegacyLanguageCode. The last two results are written back to user
     * info. Only the locale branch compares with localLanguage and, on a difference, stores it and
     * resets the three database keys.
     */
    public String getLanguage(){
        String value = ChatbotSdk.getInstance().getUserInfo().getLanguage();
        if(TextUtils.isEmpty(value)){

            String userLanguage = getUserLanguage();
            if(TextUtils.isEmpty(userLanguage)){
                // Locale.toString gives forms such as en_US, which are then converted.
                userLanguage = Locale.getDefault().toString();
                value = ChatUtils.toLegacyLanguageCode(userLanguage);
                ChatbotSdk.getInstance().getUserInfo().setLanguage(value);

                String localLanguage = getLocalLanguage();
                if(!StringUtils.isSameText(value,localLanguage)){
                    setLocalLanguage(value);
                    resetFaqDbKey();
                    resetFaqYYDbKey();
                    resetFaqDbKeyForm();
                }
            }else{
                value = ChatUtils.toLegacyLanguageCode(userLanguage);
                ChatbotSdk.getInstance().getUserInfo().setLanguage(value);
            }
        }else{
            value = ChatUtils.toLegacyLanguageCode(value);
        }

        return value;
    }

    private boolean isNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }
    private String generateUuid(){
        return UUID.randomUUID().toString().replaceAll("-","");
    }


    public void setAppId(String id){
        Prefs.putString("appId",id);
    }
    public String getAppId(){
        return Prefs.getString("appId");
    }

    public void setFaqDbKey(String key){
        Prefs.putString("faqDbKey",key);
    }
    public String getFaqDbKey(){
        return Prefs.getString("faqDbKey");
    }

    public void setFaqDbKeyForm(String key){
        Prefs.putString("faqDbKeyForm",key);
    }
    public String getFaqDbKeyForm(){
        return Prefs.getString("faqDbKeyForm");
    }

    public void setFaqYYDbKey(String key){
        Prefs.putString("faqYYDbKey",key);
    }
    public String getFaqYYDbKey(){
        return Prefs.getString("faqYYDbKey");
    }

    public void resetFaqDbKey(){
        Prefs.putString("faqDbKey","0");
    }
    public void resetFaqYYDbKey(){
        Prefs.putString("faqYYDbKey","0");
    }
    public void resetFaqDbKeyForm(){
        Prefs.putString("faqDbKeyForm","0");
    }

    public void setUserLanguage(String value){
        Prefs.putString("userLanguage",value);
    }
    public String getUserLanguage(){
        return Prefs.getString("userLanguage");
    }

    private void setLocalLanguage(String value){
        Prefs.putString("localLanguage",value);
    }
    private String getLocalLanguage(){
        return Prefs.getString("localLanguage");
    }

    /**
     * Static and not persisted: it is shared by every caller and stays 800 until setPageSize is
     * called.
     */
    private static int pageSize = 800;
    public static void setPageSize(int size){
        pageSize = size;
    }
    public static int getPageSize(){
        return pageSize;
    }

}

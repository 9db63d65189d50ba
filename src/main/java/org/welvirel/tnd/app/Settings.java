/*
 * Keeps app-wide settings in static fields. load and save store four map options and the token as
 * text lines through FileIO. Both must use the same order: mapRotate, mapTilt, cacheSize,
 * researchCategoryWhenPan, then token. The other public fields are not written by them.
 * Layer-manager states go separately into SharedPreferences as one int per URL key, plus a set
 * listing every saved key.
 */
package org.welvirel.tnd.app;

import android.content.SharedPreferences;

import com.welvirel.mobile.utility.FileIO;
import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TBTreeX;
import com.elnotra.core.ds.utils.TIteratorX;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;

public class Settings {

    public static final int STATE_LAYER_VISIBLE = 1;
    public static final int STATE_LAYER_ENABLE = 2;

    public static boolean mapRotate = true;  // default
    public static boolean mapTilt = false;
    public static boolean researchCategoryWhenPan = true;
    public static boolean autoUpdateData = false;
    public static boolean searchByMyLocation = true;
    public static int transportType = 1;
    /**
     * load caps this at 128.
     */
    public static int cacheSize = 128;

    /**
     * A name relative to whatever storage the FileIO passed in uses.
     */
    private static String file = ".vbd";
    /**
     * onLogin treats an empty token as signed out.
     */
    public static String token = "";
    public static String tokenDefault = "Basic YOUR_DEFAULT_TOKEN";

    public static int size_category_icon_marker = 16;


    /**
     * Maps a layer URL to its state. The comparator calls compareTo on the first key, so keys must
     * not be null.
     */
    public static TBTreeX<String, Integer> layerManagerState = new TBTreeX<String, Integer>(
            new ICompare<String>() {
                @Override
                public int compare(String val1, String val2) {
                    return val1.compareTo(val2);
                }
            });




    /**
     * Any error is caught and printed, and fields already read keep their new values. Example: a
     * file holding "true", "false", "abc" sets mapRotate true and mapTilt false, then parseInt
     * throws; cacheSize, researchCategoryWhenPan and token stay unchanged. A missing boolean line
     * parses as false.
     */
    public static void load(FileIO files){
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = files.readFile(file);
            reader = new BufferedReader(new InputStreamReader(is));
            loadMapSettings(reader);

            loadToken(reader);


        }catch(Exception e){
            e.printStackTrace();
        }finally {
            try {
                // Closing the reader also closes the wrapped stream; the second close follows it.
                if(reader != null)
                    reader.close();
                if(is != null)
                    is.close();
            }catch(Exception e2){
                e2.printStackTrace();
            }
        }
    }

    /**
     * Text is encoded with the platform default charset, and any write error is caught and
     * printed.
     */
    public static void save(FileIO files){
        OutputStream os = null;
        BufferedWriter writer = null;
        try {
            os = files.writeFile(file);
            writer = new BufferedWriter(new OutputStreamWriter(os));
            saveMapSettings(writer);
            saveToken(writer);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
                if (os != null)
                    os.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    private static void saveMapSettings(BufferedWriter writer)throws IOException{
        writer.write(Boolean.toString(mapRotate));
        writer.write("\n");
        writer.write(Boolean.toString(mapTilt));
        writer.write("\n");
        writer.write(Integer.toString(cacheSize));
        writer.write("\n");
        writer.write(Boolean.toString(researchCategoryWhenPan));
        writer.write("\n");
    }

    private static void saveToken(BufferedWriter writer)throws IOException{
        // The token is written as one line, so the whole fifth line is read back as the token.
        writer.write(token);
        writer.write("\n");
    }

    private static void loadToken(BufferedReader reader)throws IOException{
        token = reader.readLine();
    }

    private static void loadMapSettings(BufferedReader reader)throws IOException{
        mapRotate = Boolean.parseBoolean(reader.readLine());
        mapTilt = Boolean.parseBoolean(reader.readLine());
        cacheSize = Integer.parseInt(reader.readLine());
        // Example: a saved 256 is read back as 128; smaller values pass through unchanged.
        if(cacheSize > 128)
            cacheSize = 128;

        researchCategoryWhenPan = Boolean.parseBoolean(reader.readLine());
    }




    /**
     * A scratch holder that it.next fills with the value for each key it returns.
     */
    private static Ref<Integer> refState = new Ref<>();
    /**
     * Only a VBDFileIO exposes preferences; for any other FileIO nothing is saved. Keys saved
     * earlier but no longer in the tree stay in the preferences but drop out of "all_urls". commit
     * writes synchronously.
     */
    public static void saveLayerManagerState(FileIO files){
        if(files instanceof VBDFileIO){
            SharedPreferences sharedPreferences =  ((VBDFileIO) files).getPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            TIteratorX<String, Integer> it = Settings.layerManagerState.getHeadPosition();
            if(it != null){
                Set<String> allUrStrings = new HashSet<String>();
                String urlString;
                while(it.hasNext()){
                    urlString = it.next(refState);
                    editor.putInt(urlString, refState.get());
                    allUrStrings.add(urlString);
                }
                editor.putStringSet("all_urls", allUrStrings);
            }
            editor.commit();
        }
    }

    public static void loadLayerManagerState(FileIO files){
        if(layerManagerState != null)
            layerManagerState.empty();
        // files must be a VBDFileIO, or the cast throws. A listed URL with no stored int loads as
        // state 0.
        SharedPreferences sharedPreferences =  ((VBDFileIO) files).getPreferences();
        Set<String> allUrStrings = sharedPreferences.getStringSet("all_urls", null);
        if(allUrStrings != null){
            int state;
            for(String urlString: allUrStrings){
                state = sharedPreferences.getInt(urlString, 0);
                layerManagerState.insert(urlString, state);
            }
        }
    }

}

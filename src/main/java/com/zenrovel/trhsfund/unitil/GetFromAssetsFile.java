package com.zenrovel.trhsfund.unitil;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * This class may be used for read file from Asset folder.
 */
public class GetFromAssetsFile {
    /**
     * The app's AssetManager, obtained from whichever context or activity was passed in.
     */
    AssetManager assetManager;

    public GetFromAssetsFile(Activity activity){
        this.assetManager = activity.getResources().getAssets();
    }

    public GetFromAssetsFile(Context context) {
        this.assetManager = context.getResources().getAssets();
    }

    /*
     * This method may be used to get image from the assets file.
     * Receive the asset file's name return the Drawable Object.
     */
    public Drawable getImageFrom(String filename){
        Drawable drawable = null;
        try{
            // An IOException is printed and null is returned instead of a Drawable.
            InputStream inputStream = assetManager.open(filename);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            drawable = new BitmapDrawable(bitmap);
            inputStream.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /*
     * This method may be used to get text from the assets file.
     * You can format the String to others Display format.
     * Receive the asset file's name return the String Object of the content,
     * Be careful that if the file content is too long this should not be used.
     */
    public String getTextFrom(String filename){
        String text = null;
        try {
            InputStreamReader inputStream = new InputStreamReader(assetManager.open(filename));
            BufferedReader bufferedReader = new BufferedReader(inputStream);
            String line;
            // Starts as empty rather than null, so an empty asset returns "" while a read failure
            // returns null.
            text = "";
            while((line = bufferedReader.readLine()) != null){
                // readLine strips line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab".
                text += line;
            }
        }catch (IOException e) {
            e.printStackTrace();
            text = null;
        }
        return text;
    }

    /*
     * Releases this reader's reference; the AssetManager is the app's own and stays open.
     */
    public void Close(){
        // After this call the get methods can no longer reach the assets and will throw.
        assetManager = null;
    }
}

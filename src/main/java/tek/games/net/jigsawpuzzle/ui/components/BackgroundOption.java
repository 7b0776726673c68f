/*
 * Builds one selectable background choice: it records the key, display name and premium flag,
 * marks itself selected when its key matches the current one, and loads a downsampled thumbnail
 * sized for the selection list. recycle frees that bitmap, and getThumbnail returns null
 * afterwards.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Bitmap;

import tek.games.net.jigsawpuzzle.R;
import app.config.AppUtils;

public class BackgroundOption {

    private Bitmap thumbnail;
    private boolean selected = false;
    private String key;
    private String displayName;
    private boolean premium;

    public BackgroundOption(Context context, String selectedKey, String displayName, String imageKey, boolean isPremium)
    {
        try {
            //assign values
            this.displayName = displayName;
            key = imageKey;
            premium = isPremium;
            selected = (key.equalsIgnoreCase(selectedKey));

            //pixel values of params
            int widthPx = (int) context.getResources().getDimension(R.dimen.puzzle_background_selection_image_width_dp);
            // getDimension already returns pixels, and the casts drop any fraction.
            int heightPX = (int) context.getResources().getDimension(R.dimen.puzzle_background_selection_image_height_dp);


            //get sampled size values
            int[] sampledSizeValues = AppUtils.getSampledSize(context, imageKey, widthPx, heightPX);

            // Four times the first sampled value, capped at 16: a value of 2 gives 8, while 5
            // gives 20, which is cut to 16.
            int sampleSize = (4* sampledSizeValues[0]);
            if (sampleSize>16)
                sampleSize = 16;


            //load sampled bitmap
            thumbnail = AppUtils.loadBitmap(context, imageKey, sampleSize,Bitmap.Config.ARGB_8888);
        }
        catch (Exception ex)
        {
            // A failure is only logged, so the option can end up with a null thumbnail.
            AppUtils.logException(ex);
        }

    }

    public void recycle()
    {
        if (thumbnail!=null) {
            thumbnail.recycle();
            thumbnail=null;
        }
    }
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setSelected(boolean selection)
    {
        selected = selection;
    }
}

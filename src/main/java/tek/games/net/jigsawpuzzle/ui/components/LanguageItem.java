/*
 * Holds one language choice: its code, flag image resource and display name. Its selected flag
 * starts true when the code matches the chosen one, ignoring case, and the adapter toggles it
 * later.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public class LanguageItem {
    private String code; //KEY
    private int imageResId = 0;//image resource id
    private boolean selected = false;
    private String name = ""; //name for user to view

    public LanguageItem(String selectedLanguageCode, String currentCode, String nameText, int imageId)
    {
        //assign values
        code = currentCode;
        selected = (currentCode.equalsIgnoreCase(selectedLanguageCode));
        name = nameText;
        imageResId = imageId;
    }

    public String getCode() {
        return code;
    }


    public boolean isSelected() {
        return selected;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selection)
    {
        selected = selection;
    }
}

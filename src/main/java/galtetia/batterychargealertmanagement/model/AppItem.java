/*
 * Holds display data for one app entry: title, package name, description, and icon and banner
 * URIs. Values come from the full constructor, or from the empty constructor followed by the two
 * setters, which cover only title and package name.
 */
package galtetia.batterychargealertmanagement.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class AppItem {

    private Uri bannerUri;
    private String description;
    private String title;
    private Uri iconUri;
    private String packageName;

    /**
     * Leaves every field null; description and both URIs have no setter, so they stay null here.
     */
    public AppItem(){}

    public AppItem(String title, String packageName, String link, Drawable icon, String description, Uri iconUri, Uri bannerUri) {
        this.title = title;
        this.packageName = packageName;
        this.description = description;
        this.iconUri = iconUri;
        this.bannerUri = bannerUri;
    }

    public Uri getBannerUri(){
        return bannerUri;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public Uri getIconUri(){return iconUri;}

    public String getPackageName(){return packageName;}

    public void setTitle(String title){
        this.title = title;
    }

    public void setPackageName(String packageName){
        this.packageName = packageName;
    }

}

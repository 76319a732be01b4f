/*
 * Holds the server root and every media folder and JSON endpoint URL the app calls, each built
 * once when the class initialises by appending a path to BASE_URL.
 */
package Config;

public class BaseURL {
    /**
     * Read from the "base.url" system property with a fallback default; the fields below copy its
     * value at class initialisation, so reassigning BASE_URL later does not change them.
     */
    public static String BASE_URL = System.getProperty("base.url", "http://app-backend.example/");
    public static String URL_IMAGE_BIG = BASE_URL + "admin/userfiles/contents/big/";
    public static String URL_IMAGE_ICON = BASE_URL + "admin/userfiles/contents/icon/";
    public static String URL_IMAGE_ORIGIONAL = BASE_URL + "admin/userfiles/contents/origional/";
    public static String URL_IMAGE_SMALL = BASE_URL + "admin/userfiles/contents/small/";
    public static String URL_VIDEO = BASE_URL + "admin/userfiles/videos/";

    /**
     * Every endpoint goes through the same json component and differs only in the action query
     * parameter.
     */
    public static String GET_CATEGORY = BASE_URL + "admin/index.php?component=json&action=getcategories";
    public static String GET_POSTS = BASE_URL + "admin/index.php?component=json&action=getpostsV2";
    public static String GET_LOGIN = BASE_URL + "admin/index.php?component=json&action=login";
    public static String GET_COMMENTS = BASE_URL + "admin/index.php?component=json&action=comments";
    public static String ADD_COMMENTS = BASE_URL + "admin/index.php?component=json&action=addcomment";
    public static String GCM_REIGSTER = BASE_URL + "admin/index.php?component=json&action=register_fcm";
    public static String ADD_LIKES = BASE_URL + "admin/index.php?component=json&action=addlike";
    public static String DELETE_POST = BASE_URL + "admin/index.php?component=json&action=removepost";
    public static String ADD_POST = BASE_URL + "admin/index.php?component=json&action=addpost";
}

/*
 * Builds request URLs for version 2 of the Toodledo API. A caller sets one of the METHOD_ codes
 * and appends name/value parameters, and toString joins the base address, the endpoint path for
 * that code and the form-encoded parameters. User id and token lookups, and every request for a
 * pro account, use the HTTPS base; the rest use HTTP, unless the system property replaces both.
 */
package net.ixsaza.pi3.sync.net.toodledo;

import java.util.ArrayList;

import net.ixsaza.pi3.sync.net.toodledo.model.ToodledoAccountInfo;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ToodledoURL {
    public static final String BASE_URL = "http://api.toodledo.com/2/";
    public static final String BASE_SECURE_URL = "https://api.toodledo.com/2/";
    /** The setting (a system property) holding a server address that stands for both of the above. */
    public static final String SERVER_URL_SETTING = "net.ixsaza.pi3.toodledo.server";
    public static final int METHOD_GET_USERID = 1;
    public static final int METHOD_GET_TOKEN = 2;
    public static final int METHOD_GET_ACCOUNT_INFO = 3;
    public static final int METHOD_GET_SERVER_INFO = 4;
    public static final int METHOD_GET_FOLDERS = 5;
    public static final int METHOD_GET_CONTEXTS = 6;
    public static final int METHOD_ADD_FOLDER = 7;
    public static final int METHOD_ADD_CONTEXT = 8;
    public static final int METHOD_EDIT_FOLDER = 9;
    public static final int METHOD_EDIT_CONTEXT = 10;
    public static final int METHOD_GET_TASKS = 11;
    public static final int METHOD_GET_DELETED_TASKS = 12;
    public static final int METHOD_ADD_TASK = 13;
    public static final int METHOD_DELETE_TASK = 14;
    public static final int METHOD_EDIT_TASK = 15;
    public static final int METHOD_DELETE_FOLDER = 20;
    public static final int METHOD_DELETE_CONTEXT = 21;
    public static final int METHOD_GET_NOTES = 31;
    public static final int METHOD_GET_DELETED_NOTES = 32;
    public static final int METHOD_ADD_NOTE = 33;
    public static final int METHOD_DELETE_NOTE = 34;
    public static final int METHOD_EDIT_NOTE = 35;
    /**
     * Stays 0 until setMethod is called, and 0 maps to an empty endpoint path.
     */
    int mMethod = 0;
    /**
     * Kept in step with mParamValue by addParam: the name at index i pairs with the value at index
     * i.
     */
    ArrayList<String> mParamName = new ArrayList<String>();
    ArrayList<String> mParamValue = new ArrayList<String>();
    ToodledoAccountInfo mAccountInfo;
    
    public ToodledoURL(ToodledoAccountInfo accountInfo) {
        mAccountInfo = accountInfo;
    }

    public void setMethod(int method) {
        mMethod = method;
    }
    
    /**
     * Duplicate names are kept and order is preserved, so a repeated name appears twice in the
     * query string.
     */
    public void addParam(String parameterName, String parameterValue) {
        mParamName.add(parameterName);
        mParamValue.add(parameterValue);
    }
    
    @Override
    public String toString() {
        return getUrl() + "?" + getParams();
    }

    /**
     * Any code without a case here, including the default 0, gives an empty path, so the URL is
     * just the base address.
     */
    private String getMethodString() {
        String methodUrlString = "";
        
        switch (mMethod) {
            case METHOD_GET_USERID:
                methodUrlString = "account/lookup.php";
                break;
            case METHOD_GET_TOKEN:
                methodUrlString = "account/token.php";
                break;
            case METHOD_GET_ACCOUNT_INFO:
                methodUrlString = "account/get.php";
                break;
            case METHOD_GET_FOLDERS:
                methodUrlString = "folders/get.php";
                break;
            case METHOD_GET_CONTEXTS:
                methodUrlString = "contexts/get.php";
                break;
            case METHOD_ADD_FOLDER:
                methodUrlString = "folders/add.php";
                break;
            case METHOD_ADD_CONTEXT:
                methodUrlString = "contexts/add.php";
                break;
            case METHOD_EDIT_FOLDER:
                methodUrlString = "folders/edit.php";
                break;
            case METHOD_EDIT_CONTEXT:
                methodUrlString = "contexts/edit.php";
                break;
            case METHOD_GET_TASKS:
                methodUrlString = "tasks/get.php";
                break;
            case METHOD_GET_DELETED_TASKS:
                methodUrlString = "tasks/deleted.php";
                break;
            case METHOD_ADD_TASK:
                methodUrlString = "tasks/add.php";
                break;
            case METHOD_DELETE_TASK:
                methodUrlString = "tasks/delete.php";
                break;
            case METHOD_EDIT_TASK:
                methodUrlString = "tasks/edit.php";
                break;
            case METHOD_DELETE_FOLDER:
                methodUrlString = "folders/delete.php";
                break;
            case METHOD_DELETE_CONTEXT:
                methodUrlString = "contexts/delete.php";
                break;
            case METHOD_GET_NOTES:
                methodUrlString = "notebooks/get.php";
                break;
            case METHOD_GET_DELETED_NOTES:
                methodUrlString = "notebooks/deleted.php";
                break;
            case METHOD_ADD_NOTE:
                methodUrlString = "notebooks/add.php";
                break;
            case METHOD_DELETE_NOTE:
                methodUrlString = "notebooks/delete.php";
                break;
            case METHOD_EDIT_NOTE:
                methodUrlString = "notebooks/edit.php";
                break;
        }

        return methodUrlString;
    }

    public String getUrl() {
        String methodString = getMethodString();
        String url;
        
        // With no account info only the lookup and token methods go over HTTPS.
        if ((mMethod == METHOD_GET_USERID) || (mMethod == METHOD_GET_TOKEN)
                || ((mAccountInfo != null) && mAccountInfo.isPro())) {
            // The property is read on every call, and when set it replaces the base in both
            // branches, so the secure/plain choice then has no effect.
            url = System.getProperty(SERVER_URL_SETTING, BASE_SECURE_URL);
        }
        else {
            url = System.getProperty(SERVER_URL_SETTING, BASE_URL);
        }
        
        // The path is appended with no separator, so the base, including any property value, must
        // end with a slash.
        url += methodString;
        
        return url;
    }

    public String getParams() {
        // Add parameters
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    
        for (int pCount = 0; pCount < mParamName.size(); pCount++) {
            params.add(new BasicNameValuePair(mParamName.get(pCount), mParamValue.get(pCount)));
        }
    
        // Joins the pairs with "&" and encodes names and values as UTF-8 form data; for example
        // name "a b" becomes "name=a+b".
        return URLEncodedUtils.format(params, "UTF-8");
    }
}

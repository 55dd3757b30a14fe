/*
 * Holds a static factory typed to return an OkHttp Interceptor; as shown, it returns null.
 */
package unnamed;

import okhttp3.Interceptor;

public class InterceptorFactory {

    public static Interceptor createInterceptor() {
        return null;
    }
}

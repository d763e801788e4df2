// Stand-in for the uni-app SDK's UniJSCallback, which no registry serves: the JavaScript callback
// that a component answers through.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback
{
    /** Answers once; the callback is gone afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}

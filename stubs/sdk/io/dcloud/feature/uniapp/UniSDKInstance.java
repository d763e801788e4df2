// Stand-in for the uni-app SDK's UniSDKInstance, which no registry serves: the page that holds
// the components, with its Context.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance
{
    private final Context context;

    public UniSDKInstance(Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }
}

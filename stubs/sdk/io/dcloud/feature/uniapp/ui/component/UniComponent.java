// Stand-in for the uni-app SDK's UniComponent, which no registry serves: the base of a native
// component. The runtime creates it, asks it for its view and hands it permission results.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniComponent<T extends View>
{
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData)
    {
    }

    /** Creates the component's view in the page's Context. */
    protected abstract T initComponentHostView(Context context);

    /** The activity's answer to a permission request. */
    public void onActivityRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }
}

// Stand-in for the uni-app runtime, which no registry serves, and the README's example. It shows
// CameraComponent on a page as the runtime does and plays JavaScript calls to it from the file
// that -Dcalls names, one JSON object a line: {"method":"openCamera","options":{"cameraId":0}}.
// Each answer is printed as "method -> json" and each toast as "toast: text". A permission that a
// call asks for is answered as a user would: allowed, or denied where the line has "allow":false.
// Run it by name: mvn -B -q test -Dtest=UniAppHost -Dcalls=example/calls.jsonl
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ok.uniplugin.camera.CameraComponent;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UniAppHost
{
    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity);
        UniComponent<?> component = new CameraComponent(instance, null, null);
        Method initView = UniComponent.class.getDeclaredMethod("initComponentHostView", Context.class);
        initView.setAccessible(true);
        activity.setContentView((View) initView.invoke(component, instance.getContext()));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest answered = null;
        int toasts = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
        {
            if (line.isBlank())
            {
                continue;
            }
            JSONObject call = JSON.parseObject(line);
            String name = call.getString("method");
            Method method = Arrays.stream(component.getClass().getMethods())
                    .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class))
                    .findFirst().orElseThrow(() -> new NoSuchMethodException(name));
            Object[] args = Arrays.stream(method.getParameterTypes())
                    .map(type -> type == UniJSCallback.class ? new PrintingCallback(name)
                            : call.containsKey("options") ? call.getJSONObject("options") : new JSONObject())
                    .toArray();
            method.invoke(component, args);
            shadowOf(Looper.getMainLooper()).idle();

            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered)
            {
                answered = request;
                boolean allow = !call.containsKey("allow") || call.getBooleanValue("allow");
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (allow)
                {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                component.onActivityRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (ShadowToast.shownToastCount() > toasts)
            {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** The page's JavaScript callback: prints each answer. */
    private static class PrintingCallback implements UniJSCallback
    {
        private final String method;

        PrintingCallback(String method)
        {
            this.method = method;
        }

        @Override
        public void invoke(Object data)
        {
            System.out.println(method + " -> " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data)
        {
            invoke(data);
        }
    }
}

package centerapp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;


import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class, "centerapp.io.com.squareup.picasso");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    @Test
    public void showsTheCallerAndDeclineFinishes() {
        Map<String, String> data = new HashMap<>();
        data.put("displayName", "Ana");
        data.put("body", "Video call from Ana");
        data.put("connectionID", "c1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra("callerInfo", CallerInfo.parse(data));
        ActivityController<IncomingCallActivity> controller = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
        IncomingCallActivity activity = controller.get();
        assertEquals("Ana", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Video call from Ana", ((TextView) activity.findViewById(R.id.message_description)).getText().toString());
        activity.findViewById(R.id.decline_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}

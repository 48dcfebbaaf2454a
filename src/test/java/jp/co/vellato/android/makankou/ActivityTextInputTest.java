package jp.co.vellato.android.makankou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.vellato.android.makankou.widget.TextData;

@RunWith(RobolectricTestRunner.class)
public class ActivityTextInputTest {
    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    @Test
    public void editsTheTextAndItsColourAndReturnsThem() {
        final Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTextInput.class)
                .putExtra("TXTDT", new TextData("Hi", blue));
        final ActivityTextInput input = Robolectric.buildActivity(ActivityTextInput.class, intent).setup().get();
        final EditText edit = input.findViewById(R.id.text_input);
        assertEquals("Hi", edit.getText().toString());
        assertEquals(Color.BLUE, edit.getCurrentTextColor());

        edit.setText("Yo");
        ((ViewGroup) input.findViewById(R.id.text_colors)).getChildAt(3).performClick();
        input.findViewById(R.id.button_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        final TextData data = (TextData) shadowOf(input).getResultIntent().getSerializableExtra("TXTDT");
        assertEquals("Yo", data.getText());
        assertEquals(Color.YELLOW, data.getPaint().getColor());
        assertEquals(edit.getTextSize(), data.getPaint().getTextSize(), 0.01);
    }
}

/* Stand-in for the game engine's activity, which LauncherActivity starts when the game is ready.
 * It only shows that the game would start here: nothing of the engine is rebuilt. */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("The game would start here.");
        setContentView(text);
    }
}

// Stand-in for the push-notification SDK's Application base class. Push is not rebuilt: this is a
// plain Application.
package com.allevan.music.burnaboy;

import android.app.Application;

public class AirBopApplication extends Application {
}

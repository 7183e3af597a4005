/*
 * Runnable that either clears SelfUpdate.askingPermission or runs SDL_main from the engine's
 * native library, then finishes the SDL activity when that main returns.
 */
package app.artwork;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

import com.bravenor.phone.SelfUpdate;

import org.libsdl.app.SDLActivity;

// Mode 0 clears the self-update flag; any other mode runs SDL's native main on this thread.
public final class SdlLaunchTask implements Runnable {

    public final int mode;

    public SdlLaunchTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SelfUpdate.askingPermission = false;
                return;
            default: {
                // The engine is the last library the activity declares; throws
                // NullPointerException here if SDLActivity.mSingleton is null.
                final String[] libs = SDLActivity.mSingleton.getLibraries();
                // E.g. libraries {"SDL2", "engine"} give "libengine.so"; an empty list falls back
                // to "libmain.so".
                final String engine = (libs.length > 0)
                        ? "lib" + libs[libs.length - 1] + ".so" : "libmain.so";
                String library =
                        ArtworkHelper.appContext.getApplicationInfo().nativeLibraryDir
                        + "/" + engine;
                // A failure to raise thread priority is only logged, and the engine still starts.
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
                } catch (Exception e) {
                    Log.v("SDL", "modify thread properties failed " + e.toString());
                }
                Log.v("SDL", "Running main function SDL_main from library " + library);
                SDLActivity.nativeRunMain(library, "SDL_main", new String[0]);
                Log.v("SDL", "Finished main function");
                Activity activity = SDLActivity.mSingleton;
                // mSDLThread is cleared before finish, and an activity already finishing is left
                // alone.
                if (activity != null && !activity.isFinishing()) {
                    SDLActivity.mSDLThread = null;
                    SDLActivity.mSingleton.finish();
                }
                return;
            }
        }
    }
}

package org.welvirel.tnd.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvirel.tnd.backend.BackendServer;

/**
 * The start (README): runs the stand-in backend, points the app at it, launches LaunchActivity as
 * Android would and prints what the main screen shows. Not part of the test run: mvn test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
    @Test
    public void start() throws Exception {
        BackendServer backend = Program.startBackend();
        try {
            MainActivity main = Program.launchToMain().get();
            System.out.println("== " + main.getClass().getName() + " shows:");
            System.out.print(Program.describe(main.getWindow().getDecorView()));
        } finally {
            backend.stop();
        }
    }
}

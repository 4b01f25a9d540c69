// The program's start here (`mvn test -Dtest=AppStart`): the app in Robolectric against the backend replacement;
// when the screen settles the window goes to target/screen.png and what is on it is printed.
package io.talk.beta.talkiomobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import io.talk.beta.talkiomobile.model.Chat;

/**
 * Native graphics make drawing the decor view produce real pixels in the saved PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppRun {
    /**
     * A bitmap decoded from a file descriptor on the test thread first: native graphics' first such decode on one of
     * the app's image threads can abort the JVM ("JniConstants: Class not found: java/nio/FloatBuffer").
     */
    @Override
    protected boolean beforeStart() throws Exception {
        // The path is relative to the working directory, which is the project root under mvn test.
        try (FileInputStream in = new FileInputStream("stubs/server/data/img/avatar/default.png")) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        return true;
    }

    @Test
    public void start() throws Exception {
        long settle = System.currentTimeMillis() + 3000;
        // The condition depends only on time, so this idles the app for 3 s of real time, well
        // inside waitFor's 15 s limit.
        waitFor("the screen to settle", () -> System.currentTimeMillis() > settle);
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does after a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SparseArray<Chat> chats = app.getChatManager().getCopyOfChats();
        System.out.println("Screen saved to target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        // content_frame must hold a fragment, or getClass on the result throws.
        System.out.println("Visible fragment: " + activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName());
        System.out.println("Action bar title: " + text(R.id.actionbar_screen_name_tv));
        System.out.println("Users in the grid: " + gridCount());
        System.out.println("Open chats: " + chats.size());
    }
}

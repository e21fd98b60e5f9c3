package com.sec.knox.foldercontainer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the device (user 100 "KNOX", an ACTIVE folder container with three apps, a
 * fourth app only in the personal space), opens the folder as the platform's launcher does, prints
 * the names in its grid and writes a screenshot to target/folder.png.
 * Run with: mvn -q test -Dtest=FolderLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderLauncher {

    @Test
    public void start() throws Exception {
        Device device = Device.get();
        device.addContainer(100, "KNOX", true, PersonaState.ACTIVE);
        device.installApp("com.example.notes", "Notes", false, 0, 100);
        device.installApp("com.example.mail", "Mail", false, 0, 100);
        device.installApp("com.example.camera", "Camera", false, 0, 100);
        // Maps goes to user 0 only, the personal space, so the grid of user 100 should not list
        // it.
        device.installApp("com.example.maps", "Maps", false, 0);

        // setup() drives the activity through create, start, resume and visible, so the grid
        // adapter is filled and the window laid out before it is read.
        Activity folder = Robolectric.buildActivity(FolderContainer.class, openIntent()).setup().get();

        ListAdapter grid = ((FolderContainer) folder).mGridMain.getAdapter();
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println("grid: " + ((KnoxAppInfo) grid.getItem(i)).getName());
        }
        View screen = folder.getWindow().getDecorView();
        // The decor view has a size only after setup() made it visible; a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/folder.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The extras with which the platform's launcher opens the folder of user 100. */
    static Intent openIntent() {
        return new Intent().putExtra("personaId", 1).putExtra("folderMode", "lwc").putExtra("userId", 100);
    }
}

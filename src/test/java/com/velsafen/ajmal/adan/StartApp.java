/*
 * The Config fixes a 360 by 640 dp screen at mdpi, where 1 dp is 1 px, and native graphics mode
 * makes drawing the decor view produce real pixels.
 */
package com.velsafen.ajmal.adan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, with Robolectric as the host: launches the player screen as the launcher does,
 * lets it play for a second, prints what the screen shows and saves a screenshot as
 * target/screenshot.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception
	{
		Host host = new Host();
		Audio57356 screen = host.launch(null);
		// Advances the main looper's clock by one second and runs the tasks that fall due within
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.run();

		System.out.println("title: " + ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		// A row that is not laid out comes back null from findViewByPosition and would throw in
		// text.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = list.getLayoutManager().findViewByPosition(i);
			System.out.println("row " + i + ": " + text(row, R.id.title) + " | " + text(row, R.id.description));
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("now playing: " + text(root, R.id.track_title));
		System.out.println("time: " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));

		// The decor view has been laid out by now, so its width and height size the bitmap to the
		// whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory; FileOutputStream throws if the
		// target folder does not exist.
		File png = new File("target/screenshot.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
		Host.reset();
	}

	private static String text(View root, int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}
}

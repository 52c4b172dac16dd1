// Stand-in for an Android device, which can't be had here: it starts the app's MainActivity under
// Robolectric as a launcher would, keeps the app's files/ between starts in target/device/files,
// and prints what the screen shows: the update overlay's texts as they come, then the URL that the
// WebView loads.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.TextView;
import com.ralrilin.client.MainActivity;
import com.ralrilin.client.R;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Launch {
    private static final Path SAVED_FILES = Path.of("target/device/files");

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void start() throws Exception {
            Path files = RuntimeEnvironment.getApplication().getFilesDir().toPath();
            copy(SAVED_FILES, files);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            MainActivity activity = controller.get();
            print(activity.findViewById(R.id.updateStatus));
            print(activity.findViewById(R.id.updatePercent));
            controller.start().resume().visible();
            WebView webView = activity.findViewById(R.id.webView);
            // Unlike a device, where the main thread runs posted work by itself, Robolectric's
            // main looper here runs queued tasks only when idle() is called, so the loop keeps
            // draining it until the WebView has a URL, while the sleep gives background threads
            // time to post their results.
            while (shadowOf(webView).getLastLoadedUrl() == null) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("WebView loads " + shadowOf(webView).getLastLoadedUrl());
            delete(SAVED_FILES);
            copy(files, SAVED_FILES);
        }
    }

    /** Prints the view's text now and each time it changes. */
    private static void print(TextView view) {
        System.out.println(view.getText());
        view.addTextChangedListener(new TextWatcher() {
            private String shown = view.getText().toString();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable text) {
                if (!text.toString().equals(shown)) {
                    shown = text.toString();
                    System.out.println(shown);
                }
            }
        });
    }

    private static List<Path> walk(Path root, Comparator<Path> order) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.sorted(order).collect(Collectors.toList());
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.exists(from)) {
            return;
        }
        for (Path path : walk(from, Comparator.naturalOrder())) {
            Path target = to.resolve(from.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(target);
            } else {
                Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void delete(Path root) throws IOException {
        if (Files.exists(root)) {
            for (Path path : walk(root, Comparator.reverseOrder())) {
                Files.delete(path);
            }
        }
    }
}

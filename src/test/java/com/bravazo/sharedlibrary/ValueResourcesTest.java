/*
 * Checks app resources through Robolectric in two ways. The first test formats strings and plurals
 * with the same arguments the code passes, and checks that each settings choice has as many values
 * as labels and contains the values the code stores. The second test scans the source tree for
 * R.type.name references and resolves each in either of two R classes via fieldOf. It then asserts
 * the resource holds real content: not its own name, not an empty array, not a fallback color, and
 * a style that sets at least one probed attribute.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The value resources that the code formats, compares and reads. */
@RunWith(RobolectricTestRunner.class)
public class ValueResourcesTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void formatsChoicesAndPhoneValuesAreWhatTheCodeExpects() {
        // GalleryActivity's title and MusicFolderBrowserActivity's rows pass these arguments
        assertEquals("3 of 10", res.getString(R.string.number_in_gallery, 3, 10));
        // The count is passed twice: once to pick the plural form (1 versus 12) and once as a
        // format argument next to the folder name.
        assertEquals("Jazz (1 track)", res.getQuantityString(R.plurals.music_folder_track_count, 1, "Jazz", 1));
        assertEquals("Jazz (12 tracks)", res.getQuantityString(R.plurals.music_folder_track_count, 12, "Jazz", 12));
        // each settings choice stores values[i] for labels[i], and the defaults the code writes are among them
        assertChoice(R.array.LocationArray, R.array.LocationValues, "top-left", "bottom-left");
        assertChoice(R.array.ForecastLocationArray, R.array.ForecastLocationValues, "bottom-right", "left");
        assertChoice(R.array.MarginArray, R.array.MarginValues, "16", "32");
        assertChoice(R.array.TextSizeArray, R.array.TextSizeValues, "48");
        assertChoice(R.array.MapZoomArray, R.array.MapZoomValues, "0");
        assertChoice(R.array.UnitArray, R.array.UnitValues, "metric", "imperial");
        assertChoice(R.array.WeatherProviderArray, R.array.WeatherProviderValues, "openweather");
        assertChoice(R.array.SlideshowBackgroundArray, R.array.SlideshowBackgroundValues, "black", "blur_dark");
        assertChoice(R.array.slideshowAnimations, R.array.slideshowAnimationValues, "0", "normalfade", "kenburns");
        assertChoice(R.array.TransitionSpeedArray, R.array.TransitionSpeedValues, "100");
        // SharedConstants.isTV and SDKHelper.isTV read these: a phone has zero
        assertEquals(0f, res.getDimension(R.dimen.dimen_tv), 0f);
        assertEquals(0, res.getInteger(com.bravazo.flickfolio.R.integer.isTelevision));
    }

    /**
     * Equal lengths keep label i paired with value i. Each expected stored value must appear among
     * the values, and a failure message prints the whole value list.
     */
    private void assertChoice(int labels, int values, String... expected) {
        List<String> v = Arrays.asList(res.getStringArray(values));
        assertEquals(res.getStringArray(labels).length, v.size());
        for (String e : expected) assertTrue(e + " in " + v, v.contains(e));
    }

    /** Every R.string/array/plurals/color/style the sources name is written, not a build placeholder. */
    @Test
    public void everyValueTheCodeNamesIsWritten() throws Exception {
        // Group 1 catches "android." so framework references are skipped. The word boundary stops
        // names that merely end in R, such as "MyR.string.x", from matching. Group 2 is the type
        // and group 3 the name.
        Pattern ref = Pattern.compile("(android\\.)?\\bR\\.(string|array|plurals|color|dimen|integer|style)\\.(\\w+)");
        TreeSet<String> names = new TreeSet<>();
        List<Path> files = new ArrayList<>();
        // The path is relative, so the test must run with the module root as working directory.
        // Both .java and .kt files are scanned.
        try (Stream<Path> s = Files.walk(Paths.get("src/main/java/com/bravazo"))) {
            s.filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".kt")).forEach(files::add);
        }
        for (Path p : files) {
            Matcher m = ref.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            while (m.find()) if (m.group(1) == null) names.add(m.group(2) + "." + m.group(3));
        }
        // Guards against an empty or wrong scan root, under which the loop below would pass
        // without checking anything.
        assertTrue(names.size() > 500);
        // A style counts as written only if it sets at least one of these three attributes.
        int[] styleAttrs = {android.R.attr.textColor, android.R.attr.textSize, androidx.appcompat.R.attr.colorAccent};
        for (String n : names) {
            String type = n.substring(0, n.indexOf('.')), name = n.substring(n.indexOf('.') + 1);
            int id = fieldOf(type, name);
            switch (type) {
                // A string or plural equal to its own resource name counts as a placeholder.
                // Plurals are checked at quantity 2. Colors must not be the single fallback value
                // tested here. Dimens and integers only have to resolve without throwing.
                case "string": assertNotEquals(n, name, res.getString(id)); break;
                case "array": assertTrue(n, res.obtainTypedArray(id).length() > 0); break;
                case "plurals": assertNotEquals(n, name, res.getQuantityString(id, 2)); break;
                case "color": assertNotEquals(n, 0xffff00ff, res.getColor(id, null)); break;
                case "dimen": res.getDimension(id); break;
                case "integer": res.getInteger(id); break;
                default:
                    // getIndexCount counts how many of the probed attributes the style actually
                    // defines. The TypedArray is recycled once read.
                    TypedArray a = res.newTheme().obtainStyledAttributes(id, styleAttrs);
                    assertTrue(n, a.getIndexCount() > 0);
                    a.recycle();
            }
        }
    }

    /**
     * Looks the name up in the app's R first, then the library's, by reflection. The fields are
     * static, so getInt takes null. If neither class has the field, an AssertionError names the
     * reference.
     */
    private static int fieldOf(String type, String name) throws Exception {
        for (String pkg : new String[] {"com.bravazo.flickfolio", "com.bravazo.sharedlibrary"}) {
            try {
                return Class.forName(pkg + ".R$" + type).getField(name).getInt(null);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                // in the other R
            }
        }
        throw new AssertionError("no R field " + type + "." + name);
    }
}

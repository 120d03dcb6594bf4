/*
 * Compares, by reflection, every static field of the recyclerview and cardview R classes with the
 * field of the same name in the app's generated R classes. It then resolves one library dimension
 * through such an id.
 */
package com.app.truefutv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** The hand-written androidx R classes of the first commit hold the ids that the build's aapt gives. */
@RunWith(RobolectricTestRunner.class)
public class CommittedRClassesTest {

    @Test
    public void committedIdsMatchTheBuiltResources() throws Exception {
        int checked = 0;
        for (Class<?> r : new Class<?>[]{androidx.recyclerview.R.class, androidx.cardview.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                // Each nested type, such as dimen or styleable, is matched to the app's R type
                // with the same simple name. A missing class or field throws and fails the test.
                Class<?> built = Class.forName("com.app.truefutv.R$" + type.getSimpleName());
                for (Field f : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) continue;
                    Object expected = built.getField(f.getName()).get(null);
                    // Styleable fields are int arrays and need element-wise comparison. Every
                    // other field is a boxed int compared with equals.
                    if (expected instanceof int[]) {
                        assertArrayEquals(f.getName(), (int[]) expected, (int[]) f.get(null));
                    } else {
                        assertEquals(f.getName(), expected, f.get(null));
                    }
                    checked++;
                }
            }
        }
        // Pins the total at 67 compared fields, so a field added to or dropped from either library
        // R class fails here.
        assertEquals(67, checked);
    }

    @Test
    public void libraryResourceResolvesThroughCommittedId() {
        int px = RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelSize(androidx.recyclerview.R.dimen.fastscroll_default_thickness);
        // The lookup only reaches the library resource if the committed id points at it in the
        // built resource table; the expected size is 8 px.
        assertEquals(8, px);
    }
}

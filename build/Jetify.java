/*
 * Rewrites type names inside compiled class files in place. For every folder argument it walks all
 * files ending in .class and skips those whose bytes hold no android/support/ text. It passes the
 * rest through ASM: a ClassReader feeds a ClassRemapper that renames each internal name by the
 * first matching prefix in MAP, and the ClassWriter's bytes replace the file. Arguments that are
 * not folders are ignored.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build step (what Gradle's Jetifier does): rewrites the old support-library names that some served AARs were
 * compiled against to their AndroidX names, in the class files under the given folders.
 * Usage: java -cp asm.jar:asm-commons.jar build/Jetify.java DIR...
 */
public class Jetify {

    /**
     * Pairs of old prefix and new prefix, tried top to bottom with the first match winning, so a
     * longer name must come before a shorter prefix it starts with: if
     * android/support/v4/view/ViewPager came after android/support/v4/view/, it would become
     * androidx/core/view/ViewPager.
     */
    static final String[][] MAP = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
            {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
            {"android/support/v4/view/", "androidx/core/view/"},
            {"android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity"},
            {"android/support/v4/app/FragmentManager", "androidx/fragment/app/FragmentManager"},
            {"android/support/v4/app/FragmentTransaction", "androidx/fragment/app/FragmentTransaction"},
            {"android/support/v4/app/DialogFragment", "androidx/fragment/app/DialogFragment"},
            {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
            {"android/support/v4/app/", "androidx/core/app/"},
            {"android/support/v4/content/", "androidx/core/content/"},
            {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
            {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
            {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] m : MAP) {
                    // Only the matched prefix is replaced and the rest is kept, e.g.
                    // android/support/v4/view/ViewPager$OnPageChangeListener becomes
                    // androidx/viewpager/widget/ViewPager$OnPageChangeListener; names that match
                    // no prefix are returned unchanged.
                    if (name.startsWith(m[0])) {
                        return m[1] + name.substring(m[0].length());
                    }
                }
                return name;
            }
        };
        for (String dir : args) {
            if (!Files.isDirectory(Paths.get(dir))) {
                continue;
            }
            try (Stream<Path> files = Files.walk(Paths.get(dir))) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    byte[] in = Files.readAllBytes(p);
                    // ISO-8859-1 maps each byte to one char, so this is a plain byte search for
                    // the prefix; files without it are neither parsed nor rewritten.
                    if (!new String(in, "ISO-8859-1").contains("android/support/")) {
                        continue;
                    }
                    ClassReader reader = new ClassReader(in);
                    // Flags of 0 pass the existing max stack values and frames through unchanged,
                    // which is enough because renaming types does not change them.
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    Files.write(p, writer.toByteArray());
                }
            }
        }
    }
}

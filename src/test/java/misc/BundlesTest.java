/*
 * Collects every key the main sources pass literally to getString("…") and checks that each of the
 * five bundles defines it with as many %s placeholders as the unsuffixed bundle. A key built at
 * run time is not found by this scan.
 */
package misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** Each of the five languages the Settings window offers holds every text the code reads. */
public class BundlesTest {

	private static TreeSet<String> keysTheCodeReads() throws Exception {
		TreeSet<String> keys = new TreeSet<>();
		Pattern getString = Pattern.compile("getString\\(\"([^\"]+)\"\\)");
		// The source root comes from the project.root system property. The later size check of
		// over 300 keys shows the scan really found the sources.
		try (Stream<Path> sources = Files.walk(Paths.get(System.getProperty("project.root"), "src/main/java"))) {
			for (Path p : (Iterable<Path>) sources.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = getString.matcher(new String(Files.readAllBytes(p), "UTF-8"));
				while (m.find()) {
					keys.add(m.group(1));
				}
			}
		}
		return keys;
	}

	@Test
	public void everyBundleHoldsEveryKeyAndKeepsTheFormatPlaceholders() throws Exception {
		TreeSet<String> keys = keysTheCodeReads();
		assertTrue(keys.size() > 300);
		PropertyResourceBundle polish = null;
		for (String suffix : new String[] {"", "_en_US", "_sk_SK", "_de_AT", "_ru_RU"}) {
			PropertyResourceBundle bundle;
			try (InputStream in = getClass().getResourceAsStream("/i18nBundle" + suffix + ".properties")) {
				bundle = new PropertyResourceBundle(in);
			}
			// The unsuffixed bundle is loaded first and becomes the reference for placeholder
			// counts, so its own keys are compared with themselves.
			if (polish == null) {
				polish = bundle;
			}
			List<String> missing = new ArrayList<>();
			for (String key : keys) {
				if (!bundle.containsKey(key)) {
					missing.add(key);
				} else {
					assertEquals(suffix + " " + key, placeholders(polish.getString(key)), placeholders(bundle.getString(key)));
				}
			}
			// Collects all missing keys before asserting, so one failure lists every missing key
			// of that bundle.
			assertEquals("missing in i18nBundle" + suffix, List.of(), missing);
		}
	}

	private static int placeholders(String text) {
		// The -1 limit keeps trailing empty pieces, so "a%s" splits into 2 pieces and gives 1. "%s
		// of %s" splits into 3 pieces and gives 2.
		return text.split("%s", -1).length - 1;
	}
}

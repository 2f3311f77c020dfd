package de.zalronix.mediatrix.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.modules.tools.repositoryclassloader.UnitClassLoader;

/** Helpers of the plug-ins: the class loader of the plug-ins, list arithmetic. */
public final class ERPSUtil {

    /** The class loader that sees the program and its plug-ins: loads their bundles and resources. */
    public static final ClassLoader myClassLoader = UnitClassLoader.getInstance();

    private ERPSUtil() {
    }

    /** The keywords of the list whose id is not among the excluded ones, in their order. */
    public static List<Keyword> exclude_elements(List<Keyword> list, List<Keyword> excluded) {
        Set<Integer> excludedIds = new HashSet<Integer>();
        if (excluded != null) {
            for (Keyword keyword : excluded) {
                excludedIds.add(keyword.getId());
            }
        }
        List<Keyword> result = new ArrayList<Keyword>();
        if (list != null) {
            for (Keyword keyword : list) {
                if (!excludedIds.contains(keyword.getId())) {
                    result.add(keyword);
                }
            }
        }
        return result;
    }
}

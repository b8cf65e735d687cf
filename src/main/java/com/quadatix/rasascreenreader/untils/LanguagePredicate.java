/*
 * Exposes LanguageUtils.isAllowedTextCodePoint as an IntPredicate so it can be passed to
 * code-point filters such as IntStream.filter.
 */
package com.quadatix.rasascreenreader.untils;

import java.util.function.IntPredicate;

public final class LanguagePredicate implements IntPredicate {
    @Override
    public final boolean test(int codePoint) {
        return LanguageUtils.isAllowedTextCodePoint(codePoint);
    }
}

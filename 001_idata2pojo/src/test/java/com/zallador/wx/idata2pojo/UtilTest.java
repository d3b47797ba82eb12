/*
 * Checks that dash, space, dot, star and backslash are encoded as markers and decoded back, that
 * the true flag keeps package dots, and that the readability form drops the characters.
 */
package com.zallador.wx.idata2pojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

    @Test
    public void encodesForbiddenCharactersBothWays() {
        String name = "a-b c.d*e\\f";
        String encoded = Util.replaceForbiddenCharacters(name);

        assertEquals("a__DASH__b__SPACE__c__DOT__d__STAR__e__BACKSLASH__f", encoded);
        assertEquals(name, Util.decodeReplacements(encoded));
        assertEquals("pkg.a__DASH__b", Util.replaceForbiddenCharacters("pkg.a-b", true));
        assertEquals("ab", Util.removeForbiddenCharactersForReadability("a-b"));
    }
}

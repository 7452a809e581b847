/*
 * Checks that a user with an empty picture field gets the default avatar path, that
 * getFullImageUrl returns a /private image path unchanged, and that removeVersion strips the query
 * string.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class ImageUtilTest extends HostTestSupport {

    @Test
    void avatarFallsBackToTheDefaultAndStaticImagesSkipAuth() throws Exception {
        String seed = file(".json", "{\"bos_user\":[{\"id\":1,\"picturefield\":\"\"}]}");
        String out = Runner.exec("call", ImageUtil.class.getName(), "--data", seed, "--args", "[true]", "getCurrentUserAvatarPath");
        // The whole output is compared, so this call prints only its header line and the returned
        // value.
        assertEquals("== call getCurrentUserAvatarPath\nreturned: /images/pc/emotion/default_person_82_82.png\n", out);
        assertEquals("/private/super_ad.png", ImageUtil.getFullImageUrl("/private/super_ad.png"));
        assertEquals("/a.png", ImageUtil.removeVersion("/a.png?v=2"));
    }
}

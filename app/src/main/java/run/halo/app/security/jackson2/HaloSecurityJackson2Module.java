package run.halo.app.security.jackson2;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Jackson 2 support for what the program keeps in sessions beyond Spring Security's own types.
 */
public class HaloSecurityJackson2Module extends SimpleModule {

    public HaloSecurityJackson2Module() {
        super(HaloSecurityJackson2Module.class.getName());
    }
}

/*
 * Stores two descriptor properties in the configuration while the listener initializes: a
 * permission built from a view-action path, and an availability criterion.
 */
package axs.web.synoptic;

import axs.util.configuration.Configuration;
import axs.web.AvailableCriteria;
import axs.web.BasicWebAppListener;
import axs.web.DescriptorProperty;

import javax.servlet.ServletContext;

public class SynopticWebappListener extends BasicWebAppListener {
    @Override
    protected void initConfiguration(Configuration conf, ServletContext sc) {
        // The rights value comes from profileRight with the short 27 and the path application,
        // SynopticApplication, view.
        DescriptorProperty.PERMISSIONS.set(conf, profileRight((short) 27, new String[]{"application", "SynopticApplication", "view"}));
        DescriptorProperty.AVAILABLE.set(conf, AvailableCriteria.BROAD_OPERATOR);
    }

}

package com.nortetix.fmkit;

import java.awt.Dialog;
import java.util.logging.Logger;

/**
 * This is a base class that a newly-developed plugin should extend.
 */
public abstract class NortetixPlugin extends Plugin implements Configurable {

    private static final Logger log = Logger.getLogger(NortetixPlugin.class.getName());

    /**
     * Return a string pointing to an online support resource or your support email address.
     * Note that if you leave this to return null, no support button will appear.  Return a well-formed
     * URI or a mailto link.
     *
     * @return a string pointing to an online support resource or your support email address.
     */
    public String getSupportUrl() {
        return null;
    }

    /**
     * If you do not override this method, the default config dialog will be shown.
     * <p/>
     * If you do override this method, the dialog will not be written for you.
     */
    @Override
    public void configure() {
        final NortetixPluginConfigDialog2 configDialog = new NortetixPluginConfigDialog2(this, null, getFrame());
        configDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        configDialog.pack();
        configDialog.setVisible(true);
    }
}

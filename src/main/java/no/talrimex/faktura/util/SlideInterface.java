package no.talrimex.faktura.util;

/**
 * SlideInterface is used for toggling a slide menu.
 */
public interface SlideInterface {

    /**
     * method called to toggle the menu.
     */
    void togle();
}

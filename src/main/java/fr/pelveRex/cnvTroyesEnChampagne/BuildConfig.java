package fr.pelveRex.cnvTroyesEnChampagne;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

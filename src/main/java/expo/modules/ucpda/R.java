package expo.modules.ucpda;

public final class R {

    private R() {
        // Unused.
    }

}

package expo.modules.demo;

public final class R {

    private R() {
        // Unused.
    }

}

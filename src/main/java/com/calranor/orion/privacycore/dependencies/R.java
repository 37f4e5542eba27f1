package com.calranor.orion.privacycore.dependencies;

public final class R {
    private R() {
    }
}

package com.quararel.sakonmm;

public final class BuildConfig {
}

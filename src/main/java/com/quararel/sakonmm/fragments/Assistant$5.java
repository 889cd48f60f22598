package com.quararel.sakonmm.fragments;

import android.view.View;

/**
 * Reveals section seven's text, then continues to section eight, like the postDelayed steps.
 */
class Assistant$5 implements Runnable {
    Assistant assistant;

    Assistant$5(Assistant assistant) {
        this.assistant = assistant;
    }

    @Override
    public void run() {
        this.assistant.sectionSevenLoader.setVisibility(View.GONE);
        this.assistant.sectionSevenText.setVisibility(View.VISIBLE);
        this.assistant.scrollToBottom();
        this.assistant.showSectionEight();
    }
}

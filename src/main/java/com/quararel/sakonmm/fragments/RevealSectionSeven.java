/*
 * Runnable posted by Assistant.showSectionSix two seconds after section seven appears; it hides
 * that section's loader, shows its text, scrolls down and starts section eight.
 */
package com.quararel.sakonmm.fragments;

import android.view.View;

class RevealSectionSeven implements Runnable {
    Assistant assistant;

    RevealSectionSeven(Assistant assistant) {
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

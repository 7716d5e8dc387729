// the hint popup of page 45; GameScreen builds and paints its contents
public final class HintPopup {
    GameProgress progress;
    Animation animation;
    Menu menu;

    /**
     * Only the progress is set here; animation and menu start out null.
     */
    HintPopup(GameProgress progress) {
        this.progress = progress;
    }
}

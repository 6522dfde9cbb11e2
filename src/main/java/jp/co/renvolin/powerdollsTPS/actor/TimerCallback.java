package jp.co.renvolin.powerdollsTPS.actor;

import jp.co.renvolin.powerdollsTPS.sound.Callback;

final class TimerCallback implements Callback
{
    final BattleScene game;
    
    TimerCallback(final BattleScene game) {
        super();
        this.game = game;
    }
    
    /**
     * Selecting this entry switches the game view with transition(1, 0).
     */
    @Override
    public final void onSelected() {
        BattleScene.gameView.transition(1, 0);
    }
}

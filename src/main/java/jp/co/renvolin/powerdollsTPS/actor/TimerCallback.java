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
     * Selecting this entry plays the select sound with queuePlay(1, 0).
     */
    @Override
    public final void onSelected() {
        BattleScene.soundPlayer.queuePlay(1, 0);
    }
}

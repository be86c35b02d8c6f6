/*
 * Checks music, effects, volume and track priority in AudioPlayer, driven through the host's menus
 * and methods or through its static fields. state waits 300 ms before reading a track's player,
 * which gives a start or stop time to take effect.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** Music, sound effects and volume through AudioPlayer, as the host drives it. */
public class SoundTest
{
	static int state(int track) throws Exception
	{
		Thread.sleep(300);
		return AudioPlayer.players[track].getState();
	}


	@Test
	public void musicFollowsItsSettingAndEventsPlayOnlyWhileEffectsAreOn() throws Exception
	{
		Phone phone = new Phone();
		assertTrue(phone.host.audioOn);
		phone.press(Phone.FIRE);
		assertEquals("the sound question's second row: music", Player.STARTED, state(AppHost.musicTrack));
		phone.host.toggleSound();
		assertFalse(AppHost.musicOn);
		assertTrue(state(AppHost.musicTrack) != Player.STARTED);
		// flagC gates sound events: with it false, TRACK_ITEM is not started.
		phone.host.flagC = false;
		phone.host.triggerEvent(AppHost.TRACK_ITEM);
		assertTrue(state(AppHost.TRACK_ITEM) != Player.STARTED);
		phone.host.flagC = true;
		phone.host.triggerEvent(AppHost.TRACK_ITEM);
		assertEquals(Player.STARTED, state(AppHost.TRACK_ITEM));
	}


	@Test
	public void theVolumeStepReachesThePlayingTracksVolumeControl() throws Exception
	{
		Phone phone = new Phone();
		final int[] level = { -1 };
		// This VolumeControl records what setLevel is given and returns it from int methods;
		// boolean methods answer false.
		final VolumeControl control = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { VolumeControl.class }, (proxy, method, args) -> {
			if (method.getName().equals("setLevel"))
				level[0] = (Integer) args[0];
			return method.getReturnType() == int.class ? Integer.valueOf(level[0]) : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
		// This Player always reports STARTED and hands out the recording control, so the volume
		// change finds a playing track.
		Player playing = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class }, (proxy, method, args) -> method.getName().equals("getState") ? Integer.valueOf(Player.STARTED) : method.getName().equals("getControl") ? control : method.getReturnType() == long.class ? Long.valueOf(0) : null);
		phone.press(Phone.UP, Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN);
		// Track 2 is swapped for the fake and made current, so the volume step is sent to it.
		AudioPlayer.players[2] = playing;
		AudioPlayer.currentTrack = 2;
		phone.press(Phone.LEFT);
		assertEquals(Game.cappedOptionMax - 1, phone.host.countIndex);
		assertEquals(80, AudioPlayer.volume);
		assertEquals(80, level[0]);
	}


	@Test
	public void aLowerTrackWaitsForAHigherOneAndEachTrackGetsItsLoops() throws Exception
	{
		new Phone();
		// Naming track 4 as loopTrack makes it yield to the lower track 1, and the asserts at the
		// end expect 100 loops for it, 1 for track 1 and 3 for the music.
		AudioPlayer.loopTrack = 4;
		AudioPlayer.queueTrack(2);
		assertEquals(Player.STARTED, state(2));
		AudioPlayer.queueTrack(1);
		assertTrue("blocked by the higher track", state(1) != Player.STARTED);
		assertEquals(Player.STARTED, state(2));
		AudioPlayer.queueTrack(4);
		assertEquals(Player.STARTED, state(4));
		AudioPlayer.queueTrack(1);
		assertEquals("track 4 gives way", Player.STARTED, state(1));
		AudioPlayer.queueTrack(AppHost.musicTrack);
		assertEquals(Player.STARTED, state(AppHost.musicTrack));
		// MicroEmulator's MIDI player keeps the loop count it was given
		Field loops = AudioPlayer.players[1].getClass().getDeclaredField("iLoopCount");
		loops.setAccessible(true);
		assertEquals(1, loops.getInt(AudioPlayer.players[1]));
		assertEquals(100, loops.getInt(AudioPlayer.players[4]));
		assertEquals(3, loops.getInt(AudioPlayer.players[AppHost.musicTrack]));
	}
}

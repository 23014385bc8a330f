package game.engine.system;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * One music track, /<name>.mid, played through javax.microedition.media.
 */
public class MusicPlayer {
	private String name;
	private Player player;

	public MusicPlayer(String name) {
		this.name = name;
	}

	/**
	 * Readies the track. False while sound is muted or switched off, or when the track cannot be
	 * read or played.
	 */
	public boolean prepare() {
		if (!GameScreen.soundEnabled || GameScreen.audioMode == 0) {
			return false;
		}
		InputStream in = getClass().getResourceAsStream("/" + this.name + ".mid");
		if (in == null) {
			return false;
		}
		try {
			this.player = Manager.createPlayer(in, "audio/midi");
			this.player.realize();
			this.player.prefetch();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void playLoop() throws MediaException {
		this.player.setLoopCount(-1);
		this.player.start();
	}

	public void playOnce() throws MediaException {
		this.player.setLoopCount(1);
		this.player.start();
	}

	public void stop() {
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (MediaException e) {
			}
		}
	}

	public void close() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}
}

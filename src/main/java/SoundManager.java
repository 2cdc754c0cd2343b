import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Gerenciador de sons do jogo.
 *
 * Estrutura da tabela de sons (9 campos por som):
 * [0] id do som
 * [1] nome do arquivo (sem extensao)
 * [2] pre-carregado (1=sim, 0=nao)
 * [3] reutilizavel (0=descarta o player apos tocar)
 * [4] tipo de midia (usado para lookup de mime/ext):
 *     6 = MIDI (audio/midi, .mid)
 *     7/10 = AMR (audio/amr, .amr)
 * [5] numero de repeticoes (loop count, negativo = infinito)
 * [6-7] nao usados
 * [8] prioridade
 */
public class SoundManager {

	/**
	 * Tabela de definicao de sons.
	 * Cada linha define um som com 9 campos.
	 */
	private byte[][] soundTable = {
		// id, nome, preload, reutilizavel, tipo, repeat, -, -, prioridade
		{0, 0, 1, 1, 6, 0, 0, 0, 0},
		{1, 1, 1, 1, 6, 0, 0, 0, 0},
		{2, 2, 1, 1, 6, 0, 0, 0, 0},
		{3, 3, 1, 1, 6, 0, 0, 0, 0},
		{4, 4, 1, 1, 6, 0, 0, 0, 0},
		{5, 5, 1, 1, 6, 0, 0, 0, 0}
	};

	/**
	 * Array de objetos Player (javax.microedition.media.Player) para cada som.
	 */
	Object[] players;

	/**
	 * Indice temporario usado durante remapeamento de id -> indice.
	 */
	private int currentIndex;

	/**
	 * Indice do ultimo player iniciado.
	 */
	private int activeIndex;

	/**
	 * Referencia temporaria ao player sendo manipulado.
	 */
	private Player activePlayer;

	/**
	 * Pre-carrega todos os sons marcados como preLoad=1.
	 */
	public void preload() {
		// The players array must exist before any play or stop call. The constructor does this.
		players = new Object[soundTable.length];
		for (int i = 0; i < soundTable.length; i++) {
			if (this.soundTable[i][2] == 1) {
				loadPlayer(i);
			}
		}
	}

	/**
	 * Reproduz um som pelo id.
	 * Para todos os sons com prioridade menor ou igual, depois inicia o som solicitado.
	 */
	public void play(int id) {
		this.currentIndex = findIndex(id);
		if (this.currentIndex < 0) return;
		// With sound off, this returns before anything is stopped, so a sound already playing
		// keeps playing.
		if (!ISOShooter.soundFlags[0]) return;

		// Para sons de prioridade menor ou igual
		for (int i = 0; i < players.length; i++) {
			// A request stops every sound whose priority is lower than or equal to its own, which
			// includes itself.
			if (soundTable[i][8] <= soundTable[this.currentIndex][8]) {
				stop(i);
			}
		}

		// Carrega ou reutiliza player e inicia
		if (this.soundTable[this.currentIndex][2] == 1) {
			startPlayer(this.currentIndex);
		} else {
			loadPlayer(this.currentIndex);
			startPlayer(this.currentIndex);
		}
	}

	/**
	 * Para um som especifico pelo id.
	 */
	public void stop(int id) {
		int index = findIndex(id);
		if (index < 0) return;
		stopPlayer(index);
	}

	/**
	 * Para TODOS os sons.
	 */
	public void stopAll() {
		for (int i = soundTable.length - 1; i >= 0; i--) {
			stopPlayer(i);
		}
	}

	/**
	 * Para o player de um som especifico pelo indice.
	 */
	private void stopPlayer(int index) {
		switch (this.soundTable[index][4]) {
			case 6: // MIDI
			case 7: // AMR
			case 10: // AMR
				if (players[index] != null) {
					this.activePlayer = (Player) players[index];
					try {
						this.activePlayer.stop();
					} catch (Exception e) { }
				}
				break;
		}
	}

	/**
	 * Carrega um player a partir do arquivo de recurso.
	 */
	private void loadPlayer(int index) {
		if (players[index] != null) return;

		String mime = null;
		String ext = null;

		// Determina tipo de midia
		switch (this.soundTable[index][4]) {
			case 6: // MIDI
				ext = ".mid";
				mime = "audio/midi";
				break;
			case 7: // AMR
			case 10: // AMR
				ext = ".amr";
				mime = "audio/amr";
				break;
		}
		// A missing or unknown media type leaves the slot null, and later start or stop calls skip
		// it.
		if (players[index] != null || ext == null || mime == null) return;

		// Abre stream e cria player
		InputStream is = getClass().getResourceAsStream(
				"/sounds/" + this.soundTable[index][1] + ext);

		// If the resource is missing or creation fails, the exception is swallowed and the slot
		// stays null. If creation or prefetch fails, the stream is closed.
		try {
			players[index] = Manager.createPlayer(is, mime);
			if (players[index] != null) {
				((Player) players[index]).prefetch();
			}
		} catch (Exception e) {
			try {
				is.close();
			} catch (Exception ex) { }
		}
	}

	/**
	 * Inicia reproducao de um player ja carregado.
	 */
	private void startPlayer(int index) {
		switch (this.soundTable[index][4]) {
			case 6:
			case 7:
			case 10:
				if (players[index] == null) return;
				Player p = (Player) players[index];

				// So inicia se estiver em estado PREFETCHED e o ultimo player iniciado nao estiver tocando
				if (p.getState() != Player.PREFETCHED || (players[this.activeIndex] != null
						&& ((Player) players[this.activeIndex]).getState() == Player.STARTED)) {
					return;
				}

				// Configura repeticoes (-1 = loop infinito)
				if (this.soundTable[index][5] < 0) {
					p.setLoopCount(-1);
				} else {
					// The repeat field counts extra plays, so 0 plays once and 2 plays three
					// times.
					p.setLoopCount(this.soundTable[index][5] + 1);
				}

				// Inicia playback
				try {
					p.start();
					// Rewinds to the start, since a reused player may have stopped mid-track.
					try { p.setMediaTime(0L); } catch (Exception e) { }
					// Updated only when start succeeds.
					this.activeIndex = index;
				} catch (Exception e) { }

				// Se nao eh re-usavel (campo 3 = 0), descarta apos uso
				if (this.soundTable[index][3] == 0) {
					// A non-reusable player is released after one start, so the next play has to
					// load it again.
					players[index] = null;
				}
				break;
		}
	}

	/**
	 * Encontra o indice na tabela para um dado id.
	 * Retorna -1 se nao encontrado.
	 */
	private int findIndex(int id) {
		for (int i = 0; i < soundTable.length; i++) {
			// The first row with a matching id wins.
			if (this.soundTable[i][0] == id) return i;
		}
		return -1;
	}

	public SoundManager() {
		preload();
	}
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas principal do jogo.
 * Gerencia renderizacao (paint) e input de teclas.
 */
public class ShooterCanvas extends Canvas implements Runnable {

	private ISOShooter game;

	/**
	 * Tempo maximo de espera (ms) quando o canvas nao esta no modo de loop.
	 */
	private int waitTime;

	/**
	 * Flags de input:
	 *   0x1000 = modo de loop (KEY events repassados diretamente ao jogo)
	 *   sem 0x1000 = aguarda tecla liberada ou fim do tempo de espera
	 */
	private int inputFlags;

	public boolean running;
	public boolean visible;

	/**
	 * Timestamp do inicio do frame atual (para limitar loop a ~6fps).
	 */
	private long lastFrameTime;

	public ShooterCanvas(ISOShooter game, int waitTime, int inputFlags) {
		this.setFullScreenMode(true);

		this.game = game;
		this.waitTime = waitTime;
		this.inputFlags = inputFlags;
	}

	/**
	 * Inicia a thread do canvas.
	 */
	public void startLoop(boolean running, boolean visible) {
		// Set before the thread starts so run sees these values on its first pass.
		this.running = running;
		this.visible = visible;
		(new Thread(this)).start();
	}

	/**
	 * Metodo de renderizacao - delega para o jogo.
	 */
	public final void paint(Graphics g) {
		this.game.paint(g);
	}

	/**
	 * Evento: tecla pressionada.
	 * Se inputFlags tem a flag 0x1000, repassa ao jogo.
	 */
	protected synchronized void keyPressed(int keyCode) {
		if ((inputFlags & 0x1000) != 0) {
			this.game.keyPressed(keyCode);
		}
	}

	/**
	 * Evento: tecla repetida (mesmo tratamento de pressionada).
	 */
	protected synchronized void keyRepeated(int keyCode) {
		if ((inputFlags & 0x1000) != 0) {
			this.game.keyPressed(keyCode);
		}
	}

	/**
	 * Evento: tecla liberada.
	 */
	protected synchronized void keyReleased(int keyCode) {
		if ((inputFlags & 0x1000) != 0) {
			this.game.keyReleased(keyCode);
			return;
		}
		// Overwriting the flags tells run that a key, not the timeout, ended the wait.
		this.inputFlags = 4;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Loop principal do jogo com limitacao de FPS (~6fps),
	 * ou espera unica seguida de um comando ao jogo.
	 */
	public final void run() {
		// Loop mode (flag 0x1000) runs until running is cleared. The do-while runs the body at
		// least once even if running was already false.
		if ((inputFlags & 0x1000) != 0) {
			do {
				lastFrameTime = System.currentTimeMillis();

				// While hidden, no update or repaint happens, but the thread keeps looping and
				// sleeping.
				if (visible) {
					game.update();
					repaint();
					serviceRepaints();
				}

				// Limita a ~6fps (150ms por frame)
				long elapsed = System.currentTimeMillis() - lastFrameTime;
				// Each frame takes at least 150 ms, about 6.7 fps. A frame that took 40 ms sleeps
				// the other 110 ms.
				if (elapsed < 150) {
					try {
						Thread.sleep(150 - elapsed);
					} catch (Exception e) { }
				}
			} while (running);
		} else {
			// Non-loop mode waits once, until keyReleased notifies or waitTime ms pass. A waitTime
			// of 0 waits only for the notify. A key released before this point has already set
			// the flags to 4, and then there is no wait.
			synchronized (this) {
				try {
					if (inputFlags != 4) {
						wait(waitTime);
					}
				} catch (Exception e) { }
			}
			// After a key release inputFlags is 4, so this sends 0x0404. After a timeout it sends
			// the original flags plus 0x0400.
			game.onCommand(inputFlags | 0x0400, false);
		}
	}

	/**
	 * Evento: tela escondida (ligacao recebida, etc.).
	 */
	protected final void hideNotify() {
		visible = false;
		// Pausing here is not undone in showNotify.
		game.paused = true;
		game.needsRedraw = true;
	}

	/**
	 * Evento: tela visivel novamente.
	 */
	protected final void showNotify() {
		visible = true;
		// Redesenha, exceto nos estados 1 e 2
		if (game.state != 2 && game.state != 1) {
			repaint();
		}
	}
}

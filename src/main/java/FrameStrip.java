import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite animado em tira vertical de frames.
 *
 * Formato da imagem: tira vertical onde cada frame tem
 * largura = imagem.largura, altura = imagem.altura / totalDeFrames
 */
public class FrameStrip {

	/**
	 * Posicao X do sprite na tela.
	 */
	protected int posX;

	/**
	 * Posicao Y do sprite na tela.
	 */
	protected int posY;

	/**
	 * Se o sprite esta visivel (renderizado).
	 */
	protected boolean visible = true;

	/**
	 * Indice do frame atual (para animacao).
	 */
	protected int frameIndex;

	/**
	 * Altura de cada frame individual.
	 */
	public int frameHeight;

	/**
	 * Largura de cada frame individual.
	 */
	public int frameWidth;

	/**
	 * Numero total de frames na tira.
	 */
	private int frameCount;

	/**
	 * Imagem completa em formato de tira vertical.
	 */
	Image image;

	/**
	 * Cria um FrameStrip a partir de uma imagem de tira.
	 *
	 * @param image imagem tira vertical com todos os frames
	 * @param frames numero de frames na tira
	 */
	FrameStrip(Image image, int frames) {
		this.frameCount = frames;
		// Integer division drops any leftover rows. A 64-pixel-high image with 4 frames gives
		// 16-pixel frames.
		this.frameHeight = image.getHeight() / frames;
		this.frameWidth = image.getWidth();
		this.image = image;
	}

	/**
	 * Define qual frame da animacao esta ativo.
	 */
	void setFrame(int frame) {
		// Wraps to the frame count. Frame 5 of 4 shows frame 1.
		this.frameIndex = frame % this.frameCount;
	}

	/**
	 * Define a posicao na tela (canto superior esquerdo).
	 */
	void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Define visibilidade.
	 */
	void setVisible(boolean value) {
		this.visible = value;
	}

	/**
	 * Desenha o frame atual na posicao configurada.
	 * Usa clip para mostrar apenas o frame correto da tira.
	 */
	void draw(Graphics g) {
		if (this.visible) {
			g.setClip(this.posX, this.posY, frameWidth, frameHeight);
			// Shifting the image up by frameHeight times frameIndex puts the wanted frame at posY,
			// inside the clip.
			g.drawImage(this.image, this.posX,
					this.posY - (this.frameHeight * this.frameIndex),
					Graphics.TOP | Graphics.LEFT);
			// Resets the clip to a fixed 176x208 area instead of restoring the caller's previous
			// clip.
			g.setClip(0, 0, 176, 208);
		}
	}
}

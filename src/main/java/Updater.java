/*
 * Runs a small launcher window. Binding a fixed local port stops a second copy from starting. A
 * looping startup sound and a fading slideshow play behind the controls, and a grid of HTML links
 * opens pages in the browser. Pressing the update button starts a worker thread that downloads the
 * chosen archive into the working folder under its display name, extracts it into the current
 * directory and deletes it, sending progress and speed back through the event thread. News text is
 * fetched in the background, and the launch button starts the game client from a path relative to
 * the working folder.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class Updater extends JFrame {
    private static final int PORT = 9999;  // Порт для блокировки одного экземпляра
    // Base address of the update folder; the archives and the news are fetched under it.
    private static final String UPDATE_URL = System.getProperty("updater.url", "https://upd.gameportal.example/update/");
    /**
     * Parallel to zipOptions: the combo box index picks the download address here and the local
     * file name there, so both arrays must keep the same order and length.
     */
    private static final String[] zipUrls = {
        UPDATE_URL + "patcheng.zip",
        UPDATE_URL + "clienteng.zip",
        UPDATE_URL + "linkclienteng.zip",
        UPDATE_URL + "linkpatcheng.zip",
        UPDATE_URL + "readmeeng.zip",
        UPDATE_URL + "videoeng.zip",
        UPDATE_URL + "Supporteng.zip"
    };

    /**
     * Each entry is shown in the combo box and is also the local file name the download is saved
     * to, extracted from and deleted. For example, index 0 is saved as "Patch ENG .zip" in the
     * working folder, so every entry must be a legal file name.
     */
    private static final String[] zipOptions = {
    	"Patch ENG .zip",
        "GamePortal Lineage 2 Client ENG .zip",
        "Link to the Lineage 2 Client in English .txt",
        "Link to the Lineage 2 Patch in English .txt",
        "Readme ENG .txt",
        "Video ENG .zip",
        "Support ENG .zip"
    };

    private JComboBox<String> zipComboBox;
    private JProgressBar progressBar;
    private JLabel speedLabel;
    private JButton updateButton;
    private JButton launchButton;
    /**
     * Set and cleared only inside event-thread code, so a second click while a download is running
     * does nothing.
     */
    private boolean isUpdating = false;
    private BackgroundPanel backgroundPanel;
    private ServerSocket serverSocket;  // For locking one instance
    private JTextArea newsArea;

    public Updater() {
        // Check if instance is already running
        try {
            // Only one process can bind this port at a time, so a failure here is taken to mean
            // another launcher is running. The process exits before any window is built.
            serverSocket = new ServerSocket(PORT);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Updater Is Now Running!", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);  // Exit if already running
        }

        // The sound runs on its own thread while the rest of the window is assembled.
        playBackgroundMusic();

        setUndecorated(true);  // Убираем стандартные кнопки окна
        setSize(400, 350);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);  // Закрытие программы

        // Устанавливаем округленные углы
        setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 20, 20));

        // Панель для фона с анимацией
        backgroundPanel = new BackgroundPanel();
        // With a null layout every child below is placed by setBounds in absolute pixels on the
        // 400 by 350 frame, so moving a control means editing its coordinates by hand.
        backgroundPanel.setLayout(null);
        setContentPane(backgroundPanel);

        // Кастомная кнопка закрытия
        JButton closeButton = new JButton("X") {
            @Override
            protected void paintComponent(Graphics g) {
                // Drawing on a copy keeps the antialias hint and colours out of the shared
                // Graphics, and the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(Color.BLACK);
                g2.fillOval(0, 0, getWidth(), getHeight());
                g2.setColor(Color.WHITE);
                // The fixed offsets of 5 roughly centre the glyph in the 30 pixel circle; they are
                // not measured from the font.
                g2.drawString("X", getWidth() / 2 - 5, getHeight() / 2 + 5);
                g2.dispose();
            }
        };
        closeButton.setBounds(360, 20, 30, 30);
        closeButton.setContentAreaFilled(false);
        closeButton.setBorder(null);
        closeButton.addActionListener(e -> System.exit(0));  // Закрытие программы
        backgroundPanel.add(closeButton);

        // Built from fixed entries, so the first entry starts selected and the worker always gets
        // a valid index into both arrays.
        zipComboBox = new JComboBox<>(zipOptions);
        zipComboBox.setBounds(50, 25, 300, 30);
        zipComboBox.setBackground(Color.WHITE);
        zipComboBox.setForeground(Color.BLACK);
        backgroundPanel.add(zipComboBox);

        // Прогресс бар
        progressBar = new JProgressBar(0, 100);
        progressBar.setBounds(50, 170, 300, 20);
        progressBar.setForeground(Color.GREEN);
        progressBar.setBackground(Color.WHITE);
        // Hidden until an update starts; the update listener shows it and resets it to 0.
        progressBar.setVisible(false);
        backgroundPanel.add(progressBar);

        // Метка для скорости загрузки
        speedLabel = new JLabel("Speed: 0 KB/s");
        speedLabel.setBounds(50, 188, 300, 20);
        speedLabel.setForeground(Color.GREEN);
        speedLabel.setVisible(false);
        backgroundPanel.add(speedLabel);

        // Кнопка обновления
        updateButton = new JButton("Download - Update");
        updateButton.setBounds(50, 215, 300, 30);
        updateButton.setForeground(Color.YELLOW);
        updateButton.setBackground(Color.BLACK);
        updateButton.addActionListener(new UpdateActionListener());
        backgroundPanel.add(updateButton);

        // Кнопка запуска клиента
        launchButton = new JButton("Enter the game x50");
        launchButton.setBounds(50, 310, 300, 30);
        launchButton.setBackground(Color.BLACK);
        launchButton.setForeground(Color.WHITE);
        launchButton.setContentAreaFilled(false);
        launchButton.setOpaque(true);  // Отключаем прозрачность для кнопки, чтобы она была черной
        launchButton.addActionListener(e -> launchGame());  // Вызов метода запуска клиента
        backgroundPanel.add(launchButton);

        // Ссылки
        List<String> links = new ArrayList<>();
        // Each entry is a whole HTML document for a JEditorPane. The href is the address given to
        // the browser on click, and the strong text is what appears on screen.
        links.add("<html><a href='https://gameportal.example' style='font: 17pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Site</strong></a></html>");
        links.add("<html><a href='https://forum.gameportal.example' style='font: 17pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Forum</strong></a></html>");
        links.add("<html><a href='https://gameportal.example/reg' style='font: 17pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Registration</strong></a></html>");
        links.add("<html><a href='https://gameportal.example/quickreg' style='font: 17pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Fast Registration</strong></a></html>");
        links.add("<html><a href='https://forum.gameportal.example/quickreg/client.php' style='font: 17pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Download Files</strong></a></html>");
        links.add("<html><a href='https://forum.gameportal.example/quickreg' style='font: 17pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>RECOVER PASSWORD</strong></a></html>");
        links.add("<html><a href='https://gameportal.example/ucp' style='font: 17pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Personal Account</strong></a></html>");
        links.add("<html><a href='https://t.me/exampleportal' style='font: 17pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Telegram</strong></a></html>");
        links.add("<html><a href='https://bug.gameportal.example' style='font: 17pt font-family: Arial, Verdana; text-decoration: overline; color: #0be0e0;'><strong>Bug Report</strong></a></html>");

        int startX = 50;
        int y = 70;
        int verticalSpacing = 30;  // Отступ по вертикали
        int horizontalSpacing = 5; // Отступ между ссылками по горизонтали
        // The panel has not been laid out yet, so its width is normally 0 here and the wrapping
        // below uses the fallback of 400.
        int panelWidth = backgroundPanel.getWidth() > 0 ? backgroundPanel.getWidth() : 400; // Ширина панели
        int x = startX;

        // Links flow left to right and wrap. When the next link would pass panelWidth, x goes back
        // to 50 and y moves down by 35. For example, a first link 60 wide sits at x=50 and the
        // next one starts at 50+60+5=115.
        for (String link : links) {
            // Создаем временный JEditorPane для вычисления ширины ссылки
            JEditorPane tempLabel = new JEditorPane("text/html", link);
            tempLabel.setFont(new Font("Times New Roman", Font.BOLD, 30));
            // The temporary pane is only measured and never added. The width gets 10 pixels of
            // slack and is kept at 1 or more, so setBounds never gets a zero width.
            int linkWidth = Math.max((int) tempLabel.getPreferredSize().getWidth() + 10, 1);

            if (x + linkWidth > panelWidth) {
                // Переход на следующую строку
                x = startX;
                // Rows are 35 pixels apart: the 30 pixel link height plus 5.
                y += verticalSpacing + 5;
            }

            // Добавляем ссылку
            addLinkLabel(backgroundPanel, link, x, y, linkWidth, verticalSpacing);
            x += linkWidth + horizontalSpacing;
        }

        // Текстовая область для новостей
        newsArea = new JTextArea();
        // Placed in the gap between the update button, which ends at y 245, and the launch button
        // at y 310.
        newsArea.setBounds(50, 255, 300, 40);
        newsArea.setEditable(false);
        newsArea.setLineWrap(true);
        newsArea.setWrapStyleWord(true);
        newsArea.setFont(new Font("Times New Roman", Font.BOLD, 14));
        newsArea.setOpaque(false); // Удаляем фон
        newsArea.setBackground(new Color(0, 0, 0, 0));
        newsArea.setForeground(new Color(0, 255, 255, 255));
        backgroundPanel.add(newsArea);

        // Загружаем новости с сайта
        loadNewsFromUrl(UPDATE_URL + "news/newseng.txt");

        // Устанавливаем размеры панели
        backgroundPanel.setPreferredSize(new Dimension(400, 350));

        // Добавляем панель в JScrollPane
        JScrollPane scrollPane = new JScrollPane(backgroundPanel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The scroll pane replaces the panel set as content pane earlier. The panel stays inside
        // it as its child and keeps its preferred 400 by 350 size.
        setContentPane(scrollPane);

        // Shown only after every child is added, so the first paint already has all the absolute
        // positions.
        setVisible(true);

        // Добавляем слушатель для закрытия программы и освобождения порта
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    // The checks skip closing when the socket was never opened or is already
                    // closed.
                    if (serverSocket != null && !serverSocket.isClosed()) {
                        serverSocket.close();  // Закрытие порта при закрытии приложения
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the WAV from the classpath on a separate thread so decoding never delays building the
     * window. A missing resource or any audio error is only logged to stderr, and the launcher
     * then runs silently.
     */
    private void playBackgroundMusic() {
        new Thread(() -> {
            try (InputStream wavStream = getClass().getResourceAsStream("/resources/startup.wav")) {
                if (wavStream == null) {
                    System.err.println("WAV file not found in JAR.");
                    return;
                }

                AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new BufferedInputStream(wavStream));
                Clip clip = AudioSystem.getClip();
                clip.open(audioInputStream);
                // Nothing stops or closes the clip, so the sound repeats until the process exits.
                // A Clip holds its audio in memory once opened, so closing the stream at the end
                // of the try does not cut it off.
                clip.loop(Clip.LOOP_CONTINUOUSLY); // Зацикливаем воспроизведение
            } catch (Exception e) {
                System.err.println("WAV playback error: " + e.getMessage());
            }
        }).start();
    }

    private void launchGame() {
        try {
            // The path is relative and resolves against the process working directory, so the
            // client starts only when the launcher runs from the folder that holds it. Only an
            // IOException from starting the process is reported, and the launcher keeps running
            // either way.
            Runtime.getRuntime().exec("system\\l2.exe");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Error starting client!", "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    /**
     * Creates the visible link pane at the given bounds and sends clicks to the system browser.
     * Only ACTIVATED events open a page, so hovering does nothing. Errors, including a Desktop
     * that is not supported, are printed and otherwise ignored.
     */
    private void addLinkLabel(JPanel panel, String link, int x, int y, int width, int height) {
        JEditorPane linkLabel = new JEditorPane("text/html", link);
        linkLabel.setBounds(x, y, width, height);
        // A JEditorPane delivers hyperlink events only while it is not editable, so this line is
        // what makes the links clickable.
        linkLabel.setEditable(false);
        linkLabel.setOpaque(false);  // Убираем фон
        linkLabel.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        Desktop.getDesktop().browse(e.getURL().toURI());  // Открываем ссылку в браузере
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        panel.add(linkLabel);
    }

    /**
     * Runs on the event thread. It switches the UI into its busy state, then hands the download,
     * extraction and delete to a worker thread so the window stays responsive.
     */
    private class UpdateActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (isUpdating) return; // Если обновление уже происходит, ничего не делать
            isUpdating = true;
            updateButton.setEnabled(false); // Отключаем кнопку обновления
            progressBar.setVisible(true); // Показываем прогресс бар
            speedLabel.setVisible(true); // Показываем метку скорости
            progressBar.setValue(0); // Сбрасываем значение

            new Thread(() -> {
                // The selection is read when the worker starts, not when the button was clicked.
                int selectedIndex = zipComboBox.getSelectedIndex();
                String zipUrl = zipUrls[selectedIndex];
                String zipFileName = zipOptions[selectedIndex];
                try {
                    // Order matters. The archive must be fully written before unzip reads it, and
                    // it is deleted only after extraction succeeds. An IOException in any step
                    // skips the remaining steps, and whatever was already written stays on disk.
                    downloadFile(zipUrl, zipFileName);
                    unzip(zipFileName, ".");
                    Files.delete(Paths.get(zipFileName));
                    // Swing components must be touched on the event thread, so every UI change
                    // goes back through invokeLater.
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setValue(100); // Устанавливаем максимальное значение после завершения
                        JOptionPane.showMessageDialog(Updater.this, "Update Complete");
                        isUpdating = false; // Включаем кнопку обновления обратно
                        updateButton.setEnabled(true);
                        progressBar.setVisible(false); // Скрываем прогресс бар после завершения
                        speedLabel.setVisible(false); // Скрываем метку скорости после завершения
                    });
                } catch (IOException ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(Updater.this, "Update Error: " + ex.getMessage());
                    isUpdating = false; // Включаем кнопку обновления обратно
                    updateButton.setEnabled(true);
                    });
                }
            }).start();
        }
    }

    /**
     * Streams the URL into filePath in 8 KB chunks and posts progress and average speed to the UI
     * after each chunk. For error responses HttpURLConnection.getInputStream throws an
     * IOException, which ends the update in the caller's catch.
     */
    private void downloadFile(String urlString, String filePath) throws IOException {
    URL url = new URL(urlString);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // getContentLength returns -1 when the server sends no length. In that case the bar stays at 0
    // and only the speed label changes.
    int contentLength = connection.getContentLength();

    // Проверка, возвращает ли contentLength корректное значение
    boolean sizeUnknown = contentLength <= 0;

    try (InputStream in = connection.getInputStream();
         FileOutputStream out = new FileOutputStream(filePath)) {
        byte[] buffer = new byte[8192];
        int bytesRead;
        long totalBytesRead = 0;
        long startTime = System.currentTimeMillis();

        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
            totalBytesRead += bytesRead;

            if (!sizeUnknown) {
                // Multiplying before dividing keeps integer precision, and the long product cannot
                // overflow. For example, 4,096,000 of 8,192,000 bytes gives 409,600,000 /
                // 8,192,000 = 50.
                int progress = (int) ((totalBytesRead * 100) / contentLength);
                SwingUtilities.invokeLater(() -> progressBar.setValue(progress));
            }

            long elapsedTime = System.currentTimeMillis() - startTime;
            // A chunk read in the first millisecond would divide by zero, so the speed is skipped
            // until some time has passed.
            if (elapsedTime > 0) {
                // This is the average since the start, not the rate of the last chunk. For
                // example, 2,097,152 bytes in 4000 ms is 2048 KB / 4.0 s = 512.00 KB/s.
                double speed = (totalBytesRead / 1024.0) / (elapsedTime / 1000.0); // KB/s
                SwingUtilities.invokeLater(() -> speedLabel.setText("Speed: " + String.format("%.2f", speed) + " KB/s"));
            }
        }
    }
}

    /**
     * Extracts every entry into destDir and overwrites existing files. Each entry path is made
     * canonical and must be the target folder itself or lie below it. If destDir resolves to
     * /game, "system/a.dat" becomes /game/system/a.dat and passes, while "../x" becomes /x and
     * stops the extraction with an IOException; entries already extracted stay on disk.
     */
    private void unzip(String zipFilePath, String destDir) throws IOException {
        File dir = new File(destDir);
        // mkdir creates only the last folder level; the caller passes ".", which already exists.
        if (!dir.exists()) dir.mkdir();
        String canonicalDir = dir.getCanonicalPath();

        // Entry names are decoded as UTF-8.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath), StandardCharsets.UTF_8)) {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String filePath = destDir + File.separator + ze.getName();
                // Не даём записям архива выйти за пределы целевой папки
                String canonicalPath = new File(filePath).getCanonicalPath();
                if (!canonicalPath.equals(canonicalDir) && !canonicalPath.startsWith(canonicalDir + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + ze.getName());
                }
                // extractFile creates a file's folders itself, so an archive need not list them.
                if (!ze.isDirectory()) extractFile(zis, filePath);
                else new File(filePath).mkdirs();
                // closeEntry skips any unread data of the entry so the next getNextEntry starts at
                // the following header.
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
        }
    }

    /**
     * Copies the current entry only: zis.read returns -1 at the end of the entry, not of the
     * archive. The parent folder always exists here because filePath starts with destDir plus a
     * separator.
     */
    private void extractFile(ZipInputStream zis, String filePath) throws IOException {
        new File(filePath).getParentFile().mkdirs();
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            byte[] bytesIn = new byte[8192];
            int read;
            while ((read = zis.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }

    /**
     * Draws one image stretched over the whole panel and cycles through the loaded images. Every
     * 17 seconds the slide timer moves to the next image and restarts the fade timer. The fade
     * timer then raises alpha from 0 by 0.05 every 120 ms until it reaches 1. Both timers fire on
     * the event thread, as painting does.
     */
    static class BackgroundPanel extends JPanel {
        private List<BufferedImage> backgroundImagesList = new ArrayList<>();
        private BufferedImage currentImage;
        private float alpha = 0.0f;
        private int currentIndex = 0;
        private Timer slideTimer;
        private Timer fadeTimer;

        public BackgroundPanel() {
            // Загружаем изображения в список из ресурсов
            String[] imagePaths = {
                "/resources/bgfoto.jpg",
                "/resources/bgfoto1.jpg",
                "/resources/bgfoto2.jpg",
                "/resources/bgfoto3.jpg",
                "/resources/bgfoto4.jpg",
                "/resources/bgfoto5.jpg",
                "/resources/bgfoto6.jpg",
                "/resources/bgfoto7.jpg",
                "/resources/bgfoto8.jpg",
                "/resources/bgfoto9.jpg",
                "/resources/bgfoto10.jpg"
            };

            // Missing or unreadable images are skipped, so the list may be shorter than the path
            // list, or empty.
            for (String imagePath : imagePaths) {
                BufferedImage image = loadImageFromJar(imagePath);
                if (image != null) {
                    backgroundImagesList.add(image);
                }
            }

            // Устанавливаем первое изображение
            if (!backgroundImagesList.isEmpty()) {
                currentImage = backgroundImagesList.get(0);
            }

            this.setOpaque(false);  // Разрешаем прозрачность для плавного слайд-шоу

            // A full fade takes about 20 ticks, roughly 2.4 seconds. Alpha is clamped to 1 because
            // AlphaComposite rejects values above 1.
            fadeTimer = new Timer(120, e -> {
                alpha += 0.05f;
                if (alpha > 1f) {
                    alpha = 1f;
                    fadeTimer.stop();
                }
                repaint();
            });

            slideTimer = new Timer(17000, e -> changeImage());
            slideTimer.start();
            fadeTimer.start();
        }

        private void changeImage() {
            // The modulo wraps from the last image back to the first; with 11 images, index 10
            // goes to 0.
            currentIndex = (currentIndex + 1) % backgroundImagesList.size();
            currentImage = backgroundImagesList.get(currentIndex);
            // Resetting alpha and restarting the fade makes each new image fade in from fully
            // transparent.
            alpha = 0.0f;
            fadeTimer.restart();
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g.create();
            // The composite applies the current alpha to the image. The panel is not opaque, so
            // whatever lies behind shows through until alpha reaches 1.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            if (currentImage != null) {
                g2d.drawImage(currentImage, 0, 0, getWidth(), getHeight(), this);
            }
            g2d.dispose();
        }

        /**
         * Returns null when the resource is absent or unreadable. ImageIO.read also returns null
         * for an unsupported format, and the constructor skips such images too.
         */
        private BufferedImage loadImageFromJar(String imagePath) {
            try (InputStream imageStream = getClass().getResourceAsStream(imagePath)) {
                if (imageStream != null) {
                    return ImageIO.read(imageStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Reads the whole text as UTF-8 on a background thread, appending a newline after each line,
     * then replaces the news area's text. Any failure shows a fixed error text instead.
     */
    private void loadNewsFromUrl(String urlString) {
        new Thread(() -> {
            try {
                URL url = new URL(urlString);
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
                StringBuilder newsContent = new StringBuilder();
                String line;
                // Closing the reader also closes the URL stream beneath it.
                try (reader) {
                    while ((line = reader.readLine()) != null) {
                        newsContent.append(line).append("\n");
                    }
                }
                newsArea.setText(newsContent.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                newsArea.setText("Error Loading News");
            }
        }).start();
    }

    public static void main(String[] args) {
        // The window is built on the event thread. The constructor shows the window itself, so the
        // new instance does not need to be kept.
        SwingUtilities.invokeLater(Updater::new);
    }
}

/*
 * Builds and shows a modal options overlay whose rows read integer settings through LauncherUtils,
 * grouped into language, video, performance, controls, co-op, progress and about sections. The
 * constructor creates the fixed frame (title, scrolling content list, continue and apply buttons)
 * and leaves it hidden. populate must then snapshot the stored settings into savedValues, rebuild
 * every row inside contentLayout and make the panel visible. Row builders share small factories
 * for text, buttons and pill-shaped choices, with every size passed through dp. updateApplyButton
 * diffs stored settings against the snapshot, and updateAddressTexts renders the co-op addresses
 * from the shared address and status fields.
 */
package app.coop;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.naruto.port.NarutoActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public final class SettingsPanel extends FrameLayout {
    /**
     * Keys checked by populate and updateApplyButton; position i pairs with settingDefaults[i] and
     * savedValues[i], so all three arrays must keep the same length and order.
     */
    public static final String[] settingKeys = {"ui_resolution", "ui_fps", "ui_aa", "ui_upscaling", "ui_stats", "ui_performance", "ui_coop", "ui_coop_quality", "ui_language"};
    /**
     * Defaults used when a key has no stored value; the language entry is computed once, when the
     * class initialises, not on each populate call.
     */
    public static final int[] settingDefaults = {2, 2, 1, 0, 0, 0, 0, 1, LauncherUtils.getDefaultLanguageIndex()};
    public final float density;
    /**
     * Whether addresses are shown in clear; populate resets it to false, so each opening starts
     * masked.
     */
    public boolean addressRevealed;
    public final TextView applyButton;
    /**
     * Set by populate; decides whether SIM or NÃO starts highlighted in the hide-buttons row,
     * which is not backed by settingKeys.
     */
    public boolean hideButtons;
    public TextView internetAddressView;
    public TextView lanAddressView;
    public final LinearLayout contentLayout;
    /**
     * First IPv4 address found by populate, or the text sem Wi-Fi when none is found;
     * updateAddressTexts masks it only when it consists of digits and dots.
     */
    public String localAddress;
    public final PrefsHolder callbacks;
    /**
     * Null after populate; while it stays null the internet line shows upnpStatus instead of an
     * address.
     */
    public String remoteAddress;
    /**
     * Snapshot of the settingKeys values taken at the start of populate, used as the baseline by
     * updateApplyButton.
     */
    public final int[] savedValues = new int[settingKeys.length];
    /**
     * Set by populate; when true, index 1 (Esticar) starts highlighted in the screen-format row.
     */
    public boolean stretched;
    /**
     * Status text shown in place of the internet address; populate sets it before the upnp thread
     * starts.
     */
    public String upnpStatus;

    /**
     * Builds only the static frame; the panel stays GONE until populate fills
     * contentLayout and shows it.
     */
    public SettingsPanel(NarutoActivity activity, PrefsHolder callbacks) {
        super(activity);
        this.callbacks = callbacks;
        this.density = activity.getResources().getDisplayMetrics().density;
        setVisibility(View.GONE);
        setBackgroundColor(0xCC120A2A);
        // Clickable so touches on the backdrop around the card are consumed here rather than
        // reaching views underneath.
        setClickable(true);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createRoundedBackground(0xF2261C5C, 20.0f, 3.0f));
        card.setPadding(dp(18.0f), dp(12.0f), dp(18.0f), dp(12.0f));
        OutlinedTextView title = new OutlinedTextView(activity, "OPÇÕES", 24.0f, 3.0f);
        card.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) title.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        this.contentLayout = new LinearLayout(activity);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(this.contentLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area whatever height remains, so the title and
        // the bottom buttons stay on screen however many rows are added.
        card.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        LinearLayout bottomRow = new LinearLayout(activity);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER);
        TextView continueButton = createButton("CONTINUAR JOGANDO", 0xFFFFE13A);
        continueButton.setOnClickListener(new OptionsClickListener(callbacks, 0));
        this.applyButton = createButton("APLICAR E REINICIAR", 0xFF8CC800);
        this.applyButton.setOnClickListener(new OptionsClickListener(callbacks, 1));
        // Hidden until updateApplyButton finds a stored setting that differs from the snapshot.
        this.applyButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        continueParams.setMargins(dp(6.0f), 0, dp(6.0f), 0);
        bottomRow.addView(continueButton, continueParams);
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        applyParams.setMargins(dp(6.0f), 0, dp(6.0f), 0);
        bottomRow.addView(this.applyButton, applyParams);
        LinearLayout.LayoutParams bottomRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomRowParams.topMargin = dp(8.0f);
        card.addView(bottomRow, bottomRowParams);
        // The card is 620dp wide, full height and centred; the margins keep it off
        // the screen edges.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dp(620.0f), LayoutParams.MATCH_PARENT, Gravity.CENTER);
        int vertical = dp(14.0f);
        panelParams.setMargins(dp(12.0f), vertical, dp(12.0f), vertical);
        addView(card, panelParams);
    }

    /**
     * Appends a labelled row with a single button on its right that runs the given listener.
     */
    public final void addActionRow(String title, String subtitle, String buttonText, OnClickListener listener) {
        ViewGroup row = addLabeledRow(title, subtitle);
        View button = createButton(buttonText, 0xFFFFE13A);
        button.setOnClickListener(listener);
        row.addView(button);
    }

    /**
     * Corner and stroke are given in dp and converted to pixels; the stroke colour is the same for
     * every caller.
     */
    public final GradientDrawable createRoundedBackground(int color, float cornerDp, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(cornerDp));
        drawable.setStroke(dp(strokeDp), 0xFF0B0712);
        return drawable;
    }

    public final TextView createButton(String text, int backgroundColor) {
        TextView button = createText(text, 13.0f, 0xFF0B0712, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16.0f), dp(9.0f), dp(16.0f), dp(9.0f));
        button.setBackground(createRoundedBackground(backgroundColor, 16.0f, 3.0f));
        return button;
    }

    /**
     * selected picks the highlighted style; styleOption restyles the same pill later when the
     * selection changes.
     */
    public final TextView createChoice(String text, boolean selected) {
        TextView choice = createText(text, 13.0f, Color.WHITE, true);
        choice.setGravity(Gravity.CENTER);
        choice.setPadding(dp(12.0f), dp(7.0f), dp(12.0f), dp(7.0f));
        styleOption(choice, selected);
        return choice;
    }

    /**
     * Builds a fresh params object for each pill, giving a 3dp gap on each side.
     */
    public final LinearLayout.LayoutParams createOptionParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dp(3.0f), 0, dp(3.0f), 0);
        return layoutParams;
    }

    /**
     * Reads the stored index for key, defaulting to defaultIndex, and highlights that pill; a
     * stored index outside labels leaves no pill highlighted. Every listener gets the same list, which is
     * complete before any click can happen.
     */
    public final void addChoiceRow(String title, String subtitle, String key, String[] labels, int defaultIndex) {
        ViewGroup row = addLabeledRow(title, subtitle);
        int currentIndex = LauncherUtils.getIntSetting(getContext(), key, defaultIndex);
        ArrayList<TextView> choices = new ArrayList<>();
        LinearLayout optionsContainer = new LinearLayout(getContext());
        for (int index = 0; index < labels.length; index++) {
            TextView choice = createChoice(labels[index], index == currentIndex);
            choice.setOnClickListener(new ChoiceClickListener(this, key, index, choices, 1));
            choices.add(choice);
            optionsContainer.addView(choice, createOptionParams());
        }
        row.addView(optionsContainer);
    }

    /**
     * Converts dp to pixels, rounding to the nearest: with density 2.75, dp(18) is 49.5 and rounds
     * to 50.
     */
    public final int dp(float value) {
        return Math.round(this.density * value);
    }

    /**
     * Can be called repeatedly: contentLayout is cleared before rows are added, so rows never pile
     * up.
     */
    public final void populate(boolean stretched, boolean hideButtons) {
        this.stretched = stretched;
        this.hideButtons = hideButtons;
        int settingIndex = 0;
        // The snapshot is taken before any row is built, so updateApplyButton has a baseline that
        // matches the values when the panel opened.
        while (settingIndex < this.savedValues.length) {
            this.savedValues[settingIndex] = LauncherUtils.getIntSetting(getContext(), settingKeys[settingIndex], settingDefaults[settingIndex]);
            settingIndex++;
        }
        this.contentLayout.removeAllViews();
        addSectionHeader("IDIOMA");
        addChoiceRow("Idioma do jogo", "Inglês, Português, Español, Français, Deutsch, Italiano. Precisa reiniciar", "ui_language", LauncherUtils.LANGUAGE_LABELS, LauncherUtils.getDefaultLanguageIndex());
        addSectionHeader("VÍDEO");
        addChoiceRow("Resolução", "360p e 540p rodam mais leve; 1080p usa FSR para a tela do celular", "ui_resolution", LauncherUtils.RESOLUTION_LABELS, 2);
        addChoiceRow("Taxa de quadros", "Auto baixa sozinha se o aparelho não aguentar", "ui_fps", new String[]{"30", "45", "60", "Auto"}, 2);
        String[] screenLabels = {"16:9", "Esticar"};
        ViewGroup screenRow = addLabeledRow("Formato da tela", "16:9 mantém a proporção; Esticar preenche o celular inteiro");
        ArrayList<TextView> screenChoices = new ArrayList<>();
        LinearLayout screenContainer = new LinearLayout(getContext());
        // The screen-format row is built inline because its selection comes from the stretched
        // flag, not from a stored key.
        for (int screenIndex = 0; screenIndex < screenLabels.length; screenIndex++) {
            TextView choice = createChoice(screenLabels[screenIndex], screenIndex == (stretched ? 1 : 0));
            choice.setOnClickListener(new ScreenClickListener(this, screenIndex, screenChoices));
            screenChoices.add(choice);
            screenContainer.addView(choice, createOptionParams());
        }
        screenRow.addView(screenContainer);
        addChoiceRow("Suavização", "Tira o serrilhado das bordas", "ui_aa", LauncherUtils.AA_LABELS, 1);
        addChoiceRow("Nitidez", "FSR e CAS realçam os detalhes (pesam um pouco)", "ui_upscaling", LauncherUtils.UPSCALING_LABELS, 0);
        addSectionHeader("DESEMPENHO");
        // Clamps the stored profile into 0..2 before indexing QUALITY_LABELS: a stored 5 becomes 2
        // and a stored -1 becomes 0.
        int profile = Math.max(0, Math.min(2, LauncherUtils.getIntSetting(getContext(), "ui_profile", 1)));
        addActionRow("Perfil deste celular: " + LauncherUtils.QUALITY_LABELS[profile], "O app escolheu a qualidade pela memória e velocidade do aparelho. Redetectar refaz a escolha", "REDETECTAR", new MenuActionListener(this, 3));
        addToggleRow("Modo desempenho", "540p no máximo e sem suavização: mais leve", "ui_performance");
        addToggleRow("Painel de FPS", "Mostra FPS, processador e memória", "ui_stats");
        addSectionHeader("CONTROLES");
        String[] hideLabels = {"NÃO", "SIM"};
        HudToggleConsumer hideAction = new HudToggleConsumer(this);
        ViewGroup hideRow = addLabeledRow("Ocultar botões na tela", "Deixa a tela limpa; só a engrenagem fica, bem discreta");
        ArrayList<TextView> hideChoices = new ArrayList<>();
        LinearLayout hideContainer = new LinearLayout(getContext());
        // Like the format row, this one uses the hideButtons flag, and its listeners receive
        // hideAction instead of a setting key.
        for (int hideIndex = 0; hideIndex < hideLabels.length; hideIndex++) {
            TextView choice = createChoice(hideLabels[hideIndex], hideIndex == (hideButtons ? 1 : 0));
            choice.setOnClickListener(new ChoiceClickListener(this, hideChoices, hideIndex, hideAction));
            hideChoices.add(choice);
            hideContainer.addView(choice, createOptionParams());
        }
        hideRow.addView(hideContainer);
        addActionRow("Editar botões na tela", "Mover, redimensionar, esconder e mudar a transparência", "EDITAR", new MenuActionListener(this, 5));
        addSectionHeader("CO-OP COM UM AMIGO");
        addToggleRow("Aceitar um amigo (jogador 2)", "Ele joga no celular dele, na mesma rede Wi-Fi, entrando pelas opções do jogo dele", "ui_coop");
        addChoiceRow("Qualidade do vídeo do amigo", "LEVE: 30 fps e imagem menor, pesa bem menos no seu celular. NORMAL: 60 fps em 720p", "ui_coop_quality", new String[]{"LEVE", "NORMAL"}, 1);
        this.addressRevealed = false;
        // First IPv4 address of an active, non-loopback interface
        String address = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The label lets the inner loop leave both loops at the first match, which keeps the
            // earliest usable address; the enumeration itself can be null, hence the check.
            search:
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress candidate = addresses.nextElement();
                        if (candidate instanceof Inet4Address && !candidate.isLoopbackAddress()) {
                            address = candidate.getHostAddress();
                            break search;
                        }
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        this.localAddress = address != null ? address : "sem Wi-Fi";
        this.remoteAddress = null;
        this.lanAddressView = createText("", 15.0f, 0xFFFFE13A, true);
        ViewGroup lanRow = addLabeledRow("Seu endereço (mesma rede Wi-Fi)", "O amigo digita isto na tela de entrar (precisa ativar acima e reiniciar)");
        lanRow.addView(this.lanAddressView);
        FieldSupplier lanSupplier = new FieldSupplier(this, 0);
        TextView lanCopyButton = createButton("COPIAR", 0xFFFFE13A);
        lanCopyButton.setOnClickListener(new ActionClickListener(this, lanSupplier, 1));
        LinearLayout.LayoutParams lanCopyParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lanCopyParams.leftMargin = dp(10.0f);
        lanRow.addView(lanCopyButton, lanCopyParams);
        this.internetAddressView = createText("", 15.0f, 0xFFFFE13A, true);
        ViewGroup internetRow = addLabeledRow("Seu endereço (pela internet)", "Para um amigo de outra casa. O app abre a porta no seu roteador sozinho");
        internetRow.addView(this.internetAddressView);
        FieldSupplier internetSupplier = new FieldSupplier(this, 1);
        TextView internetCopyButton = createButton("COPIAR", 0xFFFFE13A);
        internetCopyButton.setOnClickListener(new ActionClickListener(this, internetSupplier, 1));
        LinearLayout.LayoutParams internetCopyParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        internetCopyParams.leftMargin = dp(10.0f);
        internetRow.addView(internetCopyButton, internetCopyParams);
        TextView revealButton = createButton("\ud83d\udc41  MOSTRAR", 0xFFFFE13A);
        revealButton.setOnClickListener(new ActionClickListener(this, revealButton, 2));
        addLabeledRow("Mostrar os endereços", "(passe apenas para pessoa da sua confiança)").addView(revealButton);
        // The thread named upnp starts only when ui_coop is stored as nonzero. The status is set
        // first, so updateAddressTexts below has text to show while remoteAddress is still null.
        if (LauncherUtils.getIntSetting(getContext(), "ui_coop", 0) != 0) {
            this.upnpStatus = "procurando…";
            new Thread(new ActivityTask(this, this.localAddress, 4), "upnp").start();
        } else {
            this.upnpStatus = "ative \"Aceitar um amigo\" e reinicie";
        }
        // Called only after both address views exist and the fields are set, because it writes
        // into those views.
        updateAddressTexts();
        addActionRow("Entrar na partida de um amigo", "Se o amigo é quem roda o jogo: você joga como jogador 2 neste celular", "ENTRAR", new MenuActionListener(this, 0));
        addSectionHeader("PROGRESSO");
        addActionRow("Salvar o progresso", "Cria um arquivo com seus chapéus, opções e conquistas para guardar ou mandar. Desinstalar o app apaga o progresso", "SALVAR", new MenuActionListener(this, 1));
        addActionRow("Restaurar o progresso", "Escolha um arquivo salvo antes. O jogo reinicia sozinho", "ESCOLHER", new MenuActionListener(this, 2));
        addSectionHeader("SOBRE");
        addLabeledRow("Versão", "Confira se os dois celulares têm a mesma versão para jogar juntos").addView(createText("0.8.1", 15.0f, 0xFFFFE13A, true));
        addActionRow("Créditos", "Quem fez o jogo e o port", "ABRIR", new MenuActionListener(this, 4));
        // Nothing is written between the snapshot and this call, so the apply button stays hidden
        // here; later calls show it once a stored value differs.
        updateApplyButton();
        // The constructor left the panel GONE.
        setVisibility(View.VISIBLE);
    }

    /**
     * Each row is horizontal: a text column with width 0 and weight 1 takes the free width, so
     * anything the caller appends to the returned row sits at the right edge.
     */
    public final LinearLayout addLabeledRow(String title, String subtitle) {
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout.setPadding(0, dp(7.0f), 0, dp(7.0f));
        LinearLayout textContainer = new LinearLayout(getContext());
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.addView(createText(title, 15.0f, Color.WHITE, true));
        textContainer.addView(createText(subtitle, 11.0f, 0xCCFFF3B0, false));
        rowLayout.addView(textContainer, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        this.contentLayout.addView(rowLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return rowLayout;
    }

    public final void addSectionHeader(String title) {
        OutlinedTextView header = new OutlinedTextView(getContext(), title, 15.0f, 2.2f);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerParams.topMargin = dp(10.0f);
        headerParams.gravity = Gravity.START;
        this.contentLayout.addView(header, headerParams);
        View line = new View(getContext());
        line.setBackgroundColor(0x55FFE13A);
        this.contentLayout.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(2.0f)));
    }

    /**
     * Restyles every pill and selects only position selectedIndex; an index outside the list
     * leaves them all unselected.
     */
    public final void highlightOption(ArrayList<TextView> choices, int selectedIndex) {
        int index = 0;
        while (index < choices.size()) {
            styleOption(choices.get(index), index == selectedIndex);
            index++;
        }
    }

    /**
     * The text size is reset on each call because the internet line switches between 15sp
     * addresses and 11sp status text.
     */
    public final void updateAddressTexts() {
        this.lanAddressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        // Only an address made of digits and dots is masked, so the fallback sem Wi-Fi text always
        // shows as is.
        this.lanAddressView.setText((this.localAddress.matches("[0-9.]+") && !this.addressRevealed) ? "•••.•••.•••.•••" : this.localAddress);
        if (this.remoteAddress != null) {
            this.internetAddressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
            this.internetAddressView.setText(this.addressRevealed ? this.remoteAddress : "•••.•••.•••.•••");
            return;
        }
        // With no remote address, the status shows in smaller type; a null status shows as empty.
        this.internetAddressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
        this.internetAddressView.setText(this.upnpStatus == null ? "" : this.upnpStatus);
    }

    public final void styleOption(TextView textView, boolean selected) {
        textView.setBackground(createRoundedBackground(selected ? 0xFFFFE13A : 0xFF3B2F85, 14.0f, 2.0f));
        textView.setTextColor(selected ? 0xFF0B0712 : 0xFFFFF3B0);
    }

    /**
     * Sizes are scaled pixels, so text follows the system font scale; bold picks the bold face.
     */
    public final TextView createText(String text, float sizeSp, int color, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        textView.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return textView;
    }

    /**
     * Two-way NÃO/SIM row; any nonzero stored value counts as SIM, so a stored 3 highlights SIM.
     * Its listeners get a trailing 0 where addChoiceRow passes 1.
     */
    public final void addToggleRow(String title, String subtitle, String key) {
        ViewGroup row = addLabeledRow(title, subtitle);
        int currentValue = LauncherUtils.getIntSetting(getContext(), key, 0) != 0 ? 1 : 0;
        ArrayList<TextView> choices = new ArrayList<>();
        LinearLayout container = new LinearLayout(getContext());
        String[] labels = {"NÃO", "SIM"};
        for (int index = 0; index < labels.length; index++) {
            TextView choice = createChoice(labels[index], index == currentValue);
            choice.setOnClickListener(new ChoiceClickListener(this, key, index, choices, 0));
            choices.add(choice);
            container.addView(choice, createOptionParams());
        }
        row.addView(container);
    }

    /**
     * Rereads every key with the same defaults as the snapshot and shows the button if any
     * differs. For example, ui_fps snapshotted as 2 and now stored as 3 shows it; if all match, it
     * is hidden.
     */
    public final void updateApplyButton() {
        boolean changed = false;
        int i = 0;
        while (i < this.savedValues.length) {
            if (LauncherUtils.getIntSetting(getContext(), settingKeys[i], settingDefaults[i]) != this.savedValues[i]) {
                changed = true;
            }
            i++;
        }
        this.applyButton.setVisibility(changed ? View.VISIBLE : View.GONE);
    }
}

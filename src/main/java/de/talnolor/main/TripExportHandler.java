/*
 * Offers export of one connection: show() posts a selection dialog with calendar, email and, when
 * the device can send SMS, SMS options, and onCommand runs the chosen export by index. Three
 * builders produce the texts: a one-line subject, a detailed per-section body for email, and a
 * compact sentence over the export range for SMS. show must be called before onCommand, because it
 * sets parentScreen, tripInfo and exportMenu. Every export and back returns to parentScreen.
 */
package de.talnolor.main;

import de.talnolor.android.view.dialog.SelectionDialog;
import de.talnolor.android.CalendarExporter;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.Screen;
import de.talnolor.framework.StartScreen;

public class TripExportHandler implements MenuHandler {
    private TalnolorFragment parentScreen;
    private CalendarExportListener tripInfo;
    private SelectionDialog exportMenu;
    private TalnolorContext context;
    private Connection journey;

    public TripExportHandler(TalnolorContext talnolorContext, Connection connection) {
        this.context = talnolorContext;
        this.journey = connection;
    }

    /**
     * Records the return screen and the calendar listener, then builds the dialog fresh on each
     * call.
     */
    public void show(TalnolorFragment talnolorFragment, CalendarExportListener exportContext) {
        this.parentScreen = talnolorFragment;
        this.tripInfo = exportContext;
        this.exportMenu = new SelectionDialog(this.context, MessageStrings.get("EXPORT"), 3);
        this.exportMenu.addMenuItem(StartScreen.backCommand);
        this.exportMenu.addOption(MessageStrings.get("CMD_SAVE_CALEN"), null);
        this.exportMenu.addOption(MessageStrings.get("CMD_EMAIL"), null);
        // The SMS option is added last, so index 2 exists only when it is present.
        if (Screen.canSendSms(this.context)) {
            this.exportMenu.addOption(MessageStrings.get("CMD_SMS"), null);
        }
        this.exportMenu.setMenuHandler(this);
        this.context.getTalnolorApp().postPage(this.exportMenu);
    }

    public String buildSubject() {
        // Departure of section 0 and arrival of the last section, for example "<CAL_FAHRT> <FROM>
        // A <TO> B; <OV_HEAD_UM>: 2x; <OV_HEAD_DAUER>: …". Requires at least one section.
        return new StringBuffer().append(MessageStrings.get("CAL_FAHRT")).append(" ").append(MessageStrings.get("FROM")).append(" ").append(this.journey.getDepartureName(0)).append(" ").append(MessageStrings.get("TO")).append(" ").append(this.journey.getArrivalName(this.journey.getSectionCount() - 1)).append("; ").append(MessageStrings.get("OV_HEAD_UM")).append(": ").append(this.journey.getChangeCount()).append("x; ").append(MessageStrings.get("OV_HEAD_DAUER")).append(": ").append(MessageStrings.formatDuration(this.journey.getDuration(), true)).toString();
    }

    /**
     * Sections are numbered "1)\t", "2)\t"… only when there is more than one. Type 2 sections also
     * get a direction line unless it is null or "---". Departure and arrival lines appear only for
     * type 2 and for the first and last sections, so other middle sections show only their title.
     * A blank line separates sections, but none follows the last.
     */
    public String buildDetailText() {
        String str = "";
        for (int i = 0; i < this.journey.getSectionCount(); i++) {
            if (this.journey.getSectionCount() > 1) {
                str = new StringBuffer().append(str).append(i + 1).append(")\t").toString();
            }
            int type = this.journey.getSectionType(i);
            String stringBuffer = new StringBuffer().append(str).append(this.journey.getSectionTitle(i)).append("\n").toString();
            if (type == 2) {
                String direction = this.journey.getDirection(i);
                if (!(direction == null || direction.equals("---"))) {
                    stringBuffer = new StringBuffer().append(stringBuffer).append("-> ").append(this.journey.getDirection(i)).append("\n").toString();
                }
            }
            if (type == 2 || i == 0 || i == this.journey.getSectionCount() - 1) {
                String stringBuffer2 = new StringBuffer().append(stringBuffer).append("\t").append(MessageStrings.get("OV_HEAD_AB")).append(" ").append(MessageStrings.formatTime(this.journey.getDepartureTime(i))).append(" ").append(this.journey.getDepartureName(i)).toString();
                if (!this.journey.getDeparturePlatform(i).equals("---")) {
                    stringBuffer2 = new StringBuffer().append(stringBuffer2).append(", ").append(MessageStrings.get("PLATF")).append(" ").append(this.journey.getDeparturePlatform(i)).toString();
                }
                String stringBuffer3 = new StringBuffer().append(stringBuffer2).append("\n").toString();
                String stringBuffer4 = new StringBuffer().append(stringBuffer3).append("\t").append(MessageStrings.get("OV_HEAD_AN")).append(" ").append(MessageStrings.formatTime(this.journey.getArrivalTime(i))).append(" ").append(this.journey.getArrivalName(i)).toString();
                if (!this.journey.getArrivalPlatform(i).equals("---")) {
                    stringBuffer4 = new StringBuffer().append(stringBuffer4).append(", ").append(MessageStrings.get("PLATF")).append(" ").append(this.journey.getArrivalPlatform(i)).toString();
                }
                stringBuffer = new StringBuffer().append(stringBuffer4).append("\n").toString();
            }
            if (i != this.journey.getSectionCount() - 1) {
                stringBuffer = new StringBuffer().append(stringBuffer).append("\n").toString();
            }
            str = stringBuffer;
        }
        return str;
    }

    /**
     * Spans the sections range[0]..range[1]; a null range becomes {0, 0}, covering only section 0.
     * It opens with the departure of range[0] and the arrival of range[1], with platforms unless
     * "---".
     */
    public String buildShortText() {
        StringBuilder sb = new StringBuilder();
        int[] range = this.journey.getExportRange();
        if (range == null) {
            range = new int[]{0, 0};
        }
        sb.append(MessageStrings.get("EXPORT_SHORT_FROM")).append(" ");
        sb.append(this.journey.getDepartureName(range[0]));
        sb.append(" (").append(this.journey.getDepartureDate(range[0])).append(", ");
        sb.append(MessageStrings.get("EXPORT_SHORT_AB")).append(" ");
        sb.append(MessageStrings.formatTime(this.journey.getDepartureTime(range[0])));
        if (!"---".equals(this.journey.getDeparturePlatform(range[0]))) {
            sb.append(", ").append(MessageStrings.get("EXPORT_SHORT_GLEIS")).append(" ");
            sb.append(this.journey.getDeparturePlatform(range[0]));
        }
        sb.append(") ");
        sb.append(MessageStrings.get("EXPORT_SHORT_TO")).append(" ");
        sb.append(this.journey.getArrivalName(range[1]));
        sb.append(" (").append(MessageStrings.get("EXPORT_SHORT_AN")).append(" ");
        sb.append(MessageStrings.formatTime(this.journey.getArrivalTime(range[1])));
        if (!"---".equals(this.journey.getArrivalPlatform(range[1]))) {
            sb.append(", ").append(MessageStrings.get("EXPORT_SHORT_GLEIS")).append(" ");
            sb.append(this.journey.getArrivalPlatform(range[1]));
        }
        sb.append(")");
        // Each later section up to range[1] whose type is not 1, 3 or 4 adds a via clause with its
        // departure. The first clause uses EXPORT_SHORT_VIA_1, and later ones use
        // EXPORT_SHORT_VIA_N. With range {0, 2} and types 2, 1, 2, section 1 is skipped and
        // section 2 adds a VIA_1 clause.
        int i = range[0] + 1;
        boolean firstVia = true;
        while (i <= range[1]) {
            int type = this.journey.getSectionType(i);
            if (!(type == 3 || type == 1 || type == 4)) {
                if (firstVia) {
                    sb.append(", ").append(MessageStrings.get("EXPORT_SHORT_VIA_1")).append(" ");
                    firstVia = false;
                } else {
                    sb.append(", ").append(MessageStrings.get("EXPORT_SHORT_VIA_N")).append(" ");
                }
                sb.append(this.journey.getDepartureName(i));
                sb.append(" (").append(this.journey.getDepartureDate(i));
                sb.append(", ").append(MessageStrings.get("EXPORT_SHORT_AB")).append(" ");
                sb.append(MessageStrings.formatTime(this.journey.getDepartureTime(i)));
                if (!"---".equals(this.journey.getDeparturePlatform(i))) {
                    sb.append(", ").append(MessageStrings.get("EXPORT_SHORT_GLEIS")).append(" ");
                    sb.append(this.journey.getDeparturePlatform(i));
                }
                sb.append(") ");
            }
            i++;
        }
        return sb.toString();
    }

    @Override
    public void onCommand(MenuEntry menuEntry, TalnolorFragment talnolorFragment) {
        if (menuEntry == StartScreen.backCommand) {
            this.context.getTalnolorApp().showScreen(this.parentScreen, this.parentScreen, 9);
        } else if (menuEntry == SelectionDialog.selectCommand) {
            // The indices follow the order of the addOption calls in show: 0 calendar, 1 email, 2
            // SMS.
            int selection = this.exportMenu.getSelectedIndex();
            if (selection == 0) {
                new CalendarExporter(this.context).addToCalendar(this.journey, this.tripInfo);
                this.context.getTalnolorApp().showScreen(this.parentScreen, this.parentScreen, 9);
            } else if (selection == 1) {
                Screen.sendEmail(this.context, buildSubject(), buildDetailText());
                this.context.getTalnolorApp().showScreen(this.parentScreen, this.parentScreen, 9);
            } else if (selection == 2) {
                Screen.sendSms(this.context, buildShortText());
                this.context.getTalnolorApp().showScreen(this.parentScreen, this.parentScreen, 9);
            }
        }
    }
}

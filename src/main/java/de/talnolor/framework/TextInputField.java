/*
 * A labelled text input built on JourneyStop. createLayout builds an optional label and an
 * EditText shaped by lines and maxLength, and registers the field itself as that EditText's text
 * watcher. Each edit lands in texts[0] and the value, then goes to listener. setDisplayText pushes
 * text the other way, into the EditText.
 */
package de.talnolor.framework;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Ein Texteingabefeld mit Label; lines > 1 gibt ein mehrzeiliges Feld, maxLength 0 ohne Grenze.
 * Jede Aenderung geht als CMD_CHOICE_CHANGED und dann als refreshCommand an listener: manche
 * Formulare werten die Auswahl aus, andere (die Verbindungsanfrage) frischen sich nur auf.
 */
public class TextInputField extends JourneyStop implements TextWatcher {

	private int lines;
	private int maxLength;
	private MenuHandler listener;
	protected String hint;
	protected EditText editText;

	public TextInputField(TalnolorContext context, String label, String key, String value, int lines,
			int maxLength, MenuHandler listener) {
		super(context, value);
		this.label = label;
		this.lines = lines;
		this.maxLength = maxLength;
		this.listener = listener;
		setTag(key);
		setValue(value);
	}

	/**
	 * Text, der im leeren Feld angezeigt wird.
	 */
	public void setHint(String hint) {
		this.hint = hint;
		// editText exists only after createLayout; until then the hint is kept here and applied
		// when the EditText is built.
		if (editText != null) {
			editText.setHint(hint);
		}
	}

	@Override
	public void setDisplayText(String text) {
		super.setDisplayText(text);
		setValue(text);
		// A null text counts as "". Skipping setText when the text is equal keeps afterTextChanged
		// from sending both listener commands again for an unchanged value.
		if (editText != null && !editText.getText().toString().equals(text == null ? "" : text)) {
			editText.setText(text);
		}
	}

	public boolean hasValue() {
		// Text of only whitespace counts as empty, so "  " gives false.
		return getText() != null && getText().trim().length() > 0;
	}

	@Override
	public LinearLayout createLayout(int id) {
		LinearLayout layout = new LinearLayout(tabNavigator.getTalnolorApp());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setId(id);
		if (label != null) {
			layout.addView(createText(label, "  "));
		}
		// Each createLayout call builds a new EditText, and editText then refers to the latest
		// one.
		editText = new EditText(tabNavigator.getTalnolorApp());
		editText.setText(getText());
		editText.setHint(hint);
		if (lines > 1) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			editText.setMaxLines(lines);
		} else {
			editText.setSingleLine(true);
		}
		// A maxLength of 0 or below adds no length filter.
		if (maxLength > 0) {
			editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		}
		editText.setEnabled(editable);
		editText.addTextChangedListener(this);
		layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The edit is kept both in texts[0] and as the value.
		texts[0] = s.toString();
		setValue(texts[0]);
		// Without a screen there is no origin to report, so the edit is stored but not announced.
		// With one, CMD_CHOICE_CHANGED always goes before refreshCommand.
		if (listener != null && screen != null) {
			listener.onCommand(StartScreen.CMD_CHOICE_CHANGED, screen);
			listener.onCommand(StartScreen.refreshCommand, screen);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

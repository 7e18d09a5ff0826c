/*
 * Runs one chat exchange on its own thread. It locks the text area and shows the spinner, flattens
 * the area's whole text into one input line, sends that line to each responder the owner's check
 * boxes select, and appends each reply. The local language processor answers only when chat is on
 * and the LLM box is off. The LLM branch picks a client by the selected model's vendor code, and
 * the proxy reply is added on its own.
 */
package brinetro;

import brinetro.gen.LMStudioClient;
import brinetro.gen.OllamaClient;

import java.util.List;

class LanguageInterface$3$1
    extends Thread {
    
    /**
     * Gives access to the text area, spinner and language interface that each step of run reads
     * and updates.
     */
    final LanguageInterface$3 owner;
    
    LanguageInterface$3$1(LanguageInterface$3 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        // Disabling input first keeps the text from being edited while the replies below are
        // fetched.
        this.owner.textArea.setEnabled(false);
        this.owner.spinner.setVisible(true);

        String textContent = this.owner.textArea.getText();

        // Empty or one-character text skips every responder, but the area is still re-enabled at
        // the end.
        if (textContent.length() > 1) {
            int inputStartIndex = 0;

            for (int i = textContent.length() - 1; i >= 0; i--) {
                int currChar = textContent.charAt(i);

                if (currChar == 10) {
                    inputStartIndex = i;
                    i = -1;
                }
            }

            String inputString = textContent;
            
            // The whole area text, including earlier replies, becomes the input with newlines
            // removed; for example "hi\nADS: ok\nthanks" becomes "hiADS: okthanks".
            inputString = inputString.replace("\n", "");

            System.out.println("Input: " + inputString);

            if (LanguageInterface.getChatCheckBox(this.owner.languageInterface).isSelected() && !LanguageInterface.getLlmCheckBox(this.owner.languageInterface).isSelected()) {
                String result = this.owner.languageInterface.processLanguage(inputString);

                this.owner.textArea.append("\n" + "ADS: " +result);
                // Moving the caret to the text's length scrolls the area to the newest reply; the
                // same step follows each append below.
                this.owner.textArea.setCaretPosition(this.owner.textArea.getText().length() - 0);
            }

            if (LanguageInterface.getLlmCheckBox(this.owner.languageInterface).isSelected()) {
                // Vendor 100 routes to the Ollama client with a fixed system prompt and the
                // model's name; 200 goes to OpenAI and 300 to LM Studio, while a null selection or
                // any other code reports that no LLM is available.
                if (LanguageInterface.getSelectedLlm(this.owner.languageInterface) != null && LanguageInterface.getSelectedLlm(this.owner.languageInterface).vendor == 100) {
                    try {
                        OllamaClient ollamaClient = new OllamaClient();
                        
                        List<OllamaClient.ChatMessage> messages = List.of(new OllamaClient.ChatMessage("system", "You are a helpful assistant."), new OllamaClient.ChatMessage("user", inputString));
    
                        String result = ollamaClient.chat(LanguageInterface.getSelectedLlm(this.owner.languageInterface).name, messages);
                        this.owner.textArea.append("\n" + "GPT (OOlama): " + result + "\n");
                        this.owner.textArea.setCaretPosition(this.owner.textArea.getText().length() - 0);
    
                        this.owner.textArea.requestFocusInWindow();
                    } catch(Exception e) {
                        // A failed request is printed and its message shown in the area, so the
                        // thread still goes on to the unlock at the end.
                        e.printStackTrace();
                        this.owner.textArea.append("\n" + "GPT (OOlama): Error: " + e.getMessage() + "\n");
                        this.owner.textArea.setCaretPosition(this.owner.textArea.getText().length() - 0);

                    }
                } else if (LanguageInterface.getSelectedLlm(this.owner.languageInterface) != null && LanguageInterface.getSelectedLlm(this.owner.languageInterface).vendor == 200) {
                    System.out.println("input " + inputString);

                    String gptResult = OpenAI.chatGPT(inputString);

                    this.owner.textArea.append("\n" + "GPT (OpenAI): " + gptResult + "\n");
                    this.owner.textArea.setCaretPosition(this.owner.textArea.getText().length() - 0);

                    this.owner.textArea.requestFocusInWindow();
                } else if (LanguageInterface.getSelectedLlm(this.owner.languageInterface) != null && LanguageInterface.getSelectedLlm(this.owner.languageInterface).vendor == 300) {
                    try {
                        LMStudioClient lmStudioClient = new LMStudioClient();

                        String response = lmStudioClient.chat(LanguageInterface.getSelectedLlm(this.owner.languageInterface).name, inputString);
                 
                        this.owner.textArea.append("\n" + "GPT (LM Studio): " + response + "\n");
                        this.owner.textArea.setCaretPosition(this.owner.textArea.getText().length() - 0);

                        this.owner.textArea.requestFocusInWindow();
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.owner.textArea.append("\n" + "GPT (LM Studio): Error: " + e.getMessage() + "\n");
                        this.owner.textArea.setCaretPosition(this.owner.textArea.getText().length() - 0);

                    }
                } else {
                    this.owner.textArea.append("\n" + "No LLM Available. ");
                    this.owner.textArea.setCaretPosition(this.owner.textArea.getText().length() - 0);
                }

                if (LanguageInterface.getChatCheckBox(this.owner.languageInterface).isSelected()){
                   
                }
            }

            // Checked apart from the LLM branch and guarded against a missing box, so with both
            // boxes on the area gets two replies for one input.
            if (LanguageInterface.getProxyCheckBox(this.owner.languageInterface) != null && LanguageInterface.getProxyCheckBox(this.owner.languageInterface).isSelected()) {
                String result = OpenAI.proxyChatGPT(inputString);
                this.owner.textArea.append("\n" +result);
                this.owner.textArea.setCaretPosition(this.owner.textArea.getText().length() - 0);
            }

        }

        // Restores input and hides the spinner after the selected responders have replied.
        this.owner.textArea.setEnabled(true);
        this.owner.spinner.setVisible(false);
    }
}

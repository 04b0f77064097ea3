package com.ibm.xml.policy.tool;

import java.awt.Dimension;

/**
 * This class is used by VisualTool to keep all XACL tokens not defined in IDSet.
 */
public final class Strings 
{
  /**
   * Fields are static but not final, so any class in the package may reassign them. Values built
   * from other fields below are computed once at class load and do not follow later changes.
   */
  static String PROG_NAME = "XACL Visual Tool";
  /**
   * Swing renders text starting with "<html>" as HTML. Text between HTML_PRE and HTML_POST sits in
   * a one-row table, and an inner "</tr><tr>" starts a new row, which is how the tips below break
   * across lines.
   */
  static String HTML_PRE = "<html><body><table><tr>";
  static String HTML_POST = "</tr></table></body></html>";

  static String HELP_PAGE = "tthelp.html";
  static String WAIT_LABEL = "wait";
  static String OK_LABEL = " OK ";

  static String AR_LOADLIST = "access_request.his";
  static String DOC_LOADLIST = "target_document.his";

  /**
   * The menu label for the File menu.
   */
  static String MENU_MAIN_FILE = "File";
  /**
   * The menu label for Load Access Request.
   */
  static String MENU_LOAD_ACCESS_REQ = "Load Access Request";
  /**
   * The menu label for Save Access Request AS...
   */
  static String MENU_SAVE_ACCESS_REQ = "Save Access Request AS...";
  /**
   * The menu label for Open Target XML Document.
   */
  static String MENU_OPEN_TARGET_DOC = "Open Target XML Document";
  /**
   * The menu label for Close All Documents.
   */
  static String MENU_CLOSE_ALL_DOCS="Close All Documents";
  /**
   * The menu label for Exit.
   */
  static String MENU_FILE_EXIT = "Exit"; 
  static String MENU_FILE_RECENT = "Recent";
  static int LIST_LIMIT = 10;
  
  /**
   * The menu label for the Tools menu.
   */
  static String MENU_MAIN_TOOLS = "Tools";
  /**
   * The menu label for Policy Viewer.
   */
  static String MENU_TOOLS_POLICY_VIEWER = "Policy Viewer";
  /**
   * The menu label for Status Viewer.
   */
  static String MENU_TOOLS_STATUS_VIEWER = "Status Viewer";
  /**
   * The menu label for Access Request Viewer.
   */
  static String MENU_TOOLS_ACCESS_REQ_VIEWER = "Access Request Viewer";
  /**
   * The menu label for Decision List Viewer.
   */
  static String MENU_TOOLS_DECISION_LIST_VIEWER = "Decision List Viewer";
  /**
   * The menu label for Document Viewer.
   */
  static String MENU_TOOLS_DOCUMENT_VIEWER = "Document Viewer";
  /**
   * The menu label for Clear Console.
   */
  static String MENU_TOOLS_CLEAR_CONSOLE = "Clear Console";
  /**
   * The menu label for Clear Access Request.
   */
  static String MENU_TOOLS_CLEAR_REQUEST = "Clear Access Request";

  /**
   * The menu label for the Help menu.
   */
  static String MENU_MAIN_HELP = "Help";
  /**
   * The menu label for About.
   */
  static String MENU_HELP_ABOUT = "About";
  /**
   * The menu label for Version.
   */
  static String MENU_HELP_VERSION = "Version";

  static int POPUP_LINE_LENGTH = 50;
  /**
   * A single mutable Dimension shared by every user; changing its width or height through one
   * reference changes it for all.
   */
  static Dimension BUTTON_SIZE = new Dimension(80, 22);
  static int TREE_CELL_HEIGHT = 24;

  static int APPLET_INITDELAY = 100;
  /**
   * 100 * 60 = 6000, sixty times the initial delay.
   */
  static int APPLET_DISMISSDELAY = 100 * 60;
  static int TREE_INITDELAY = 10;
  static int TREE_DISMISSDELAY = 

  20000;

  /**
   * HTML_PRE and HTML_POST must stay declared above this line, since a static initializer may not
   * read a later field by simple name. Renders as two rows, "right-click for" and "details".
   */
  static String DECISION_NODE_TIP = HTML_PRE+"right-click for</tr><tr>details"+HTML_POST;

  static String XP_AXIS = "axis terms";
  /**
   * The thirteen XPath 1.0 axis names.
   */
  static String[] XP_AXIS_TERMS = 
    {"ancestor", "ancestor-or-self", "attribute", "child",
     "descendant", "descendant-or-self", "following", "following-sibling", 
     "namespace", "parent", "preceding", "preceding-sibling",
     "self"};

  static String XP_FUNCTION = "function names";
  /**
   * The 27 core function names of XPath 1.0.
   */
  static String[] XP_FUNCTION_TERMS = 
    {"last", "position", "count",
     "id", "local-name", "namespace-uri", "name",
     "string", "concat", "starts-with", "contains",
     "substring-before", "substring-after", "substring",
     "string-length", "normalize-space", "translate",
     "boolean", "not", "true", "false", "lang",
     "number", "sum", "floor", "ceiling", "round"};
  static String XP_REMOVE = "remove term";

  static String XP_LABEL = "XP";
  static String XP_TOOLTIP = HTML_PRE+"right-click for</tr><tr>XPath term menu"+HTML_POST;

  static String OBJECT_PANEL = "Object";
  static String VARIABLE = "variable";
  static String CONSTANT = "constant";
  static String HREF = "href";
  static String SET_BUTTON = "Set";
  static String SET_GROUP = "Set Group";
  static String CHECK_BUTTON = "Check";

  static String SUBJECT_PANEL = "Subject";
  /**
   * Holds the two separators, comma and semicolon, that ROLES_TIP and GROUPS_TIP name to the user;
   * change them together.
   */
  static String ROLES_DELIMITER = ",;";
  static String UID_TIP = HTML_PRE+"enter a user name"+HTML_POST;
  static String ROLES_TIP = HTML_PRE+"enter roles as list,</tr><tr>seperated by , or ;"+HTML_POST;
  static String GROUPS_TIP = HTML_PRE+"enter groups as list,</tr><tr>seperated by , or ;"+HTML_POST;

  static String ACTION_PANEL = "Action";
  /**
   * Only the opening bracket is escaped as "&lt;", enough for the HTML renderer to show the
   * parameter tag as text instead of parsing it.
   */
  static String PARAMETER_TIP = HTML_PRE+"enter a parameter tag like "+"&lt;parameter value=\"TEST\"/>"+HTML_POST;

  static String LIST_EDITOR_NAME = "name";
  static String LIST_EDITOR_TEXTAREA = "value";
  static String PARA_INSPECTOR = "Parameter Inspector";
  static String REMOVE_BUTTON = "remove";
  static String INSERT_BUTTON = "insert";
  /**
   * Same text as STOP_REQUEST, but a separate field, so either can be relabelled alone.
   */
  static String CANCEL_BUTTON = "Cancel";
  static String ADD_BUTTON = "add";

  static String RT_TOOL_TIP = HTML_PRE+"Choose the type of your access request."+HTML_POST;
  static String START_BUTTON = "Start";
  static String STOP_REQUEST = "Cancel";

  /**
   * The following message is displayed when a file is 
   * not found.
   */
  static String DIALOG_FILE_NOT_FOUND = 
  "The following file could not be found:";
  /**
   * The following message is displayed when a file is 
   * tried to be accessed, but the application has security access restricted. 
   */
  static String DIALOG_FILE_SECURITY_EXCEPTION = 
  "This application has no access for file:";
  /**
   * The following message is displayed when a file is 
   * tried to be overwritten.
   */
  static String DIALOG_FILE_EXISTS = 
  "A file with this name already exists.\nDo you wish to overwrite it?";
  /**
   * The following string is used as the title bar of a dialog.
   */
  static String DFE_TITLE = "Overwrite file?";
  /**
   * The following message is displayed after opening a target document.
   */
  static String DIALOG_TARGET_DOC_OPEN =
  "Opening Target Document. Please wait!";
  /**
   * The following message is displayed after clicking the Start
   * button.
   */
  static String DIALOG_EVALUATION_START =
  "Access Evaluation started. Please wait!";
  /**
   * The following message is displayed when an access evaluation
   * is started, but no target document is open.
   */
  static String DIALOG_NO_FILE_OPENED =
  "Please open a target document before\nstarting an access evaluation.";
  /**
   * The following message is displayed when parsing a file 
   * failed.
   */
  static String DIALOG_XML_PARSE_ERROR = 
  "Parsing the following file failed:";
  /**
   * The dialog title bar string Warning.
   */
  static String WARNING = "Warning";
  /**
   * The dialog title bar string Error.
   */
  static String ERROR = "Error";
  /**
   * The dialog title bar string Wait.
   */
  static String WAIT = "Please wait";
  /**
   * The dialog title bar string Input Missing.
   */
  static String INPUT_MISSING = "Input missing";
  /**
   * The dialog title bar string No Access Request.
   */
  static String NO_AccessRequest = "No access request";
  /**
   * The dialog title bar string No Decision List.
   */
  static String NO_DecisionList = "No decision list";

  static String START_EVAL = "------------------------------------------------------------";
  static String EVALUATOR_INSERT = "   ";
  static String DONE = "done";

  static String TITLE_PREFIX = "...";
  static String NO_TITLE = "[nothing opened]";
  static int TITLE_LENGTH = 50;

  /**
   * Differs from OK_LABEL, which pads "OK" with a space on each side.
   */
  static String CLOSE = "OK";
}

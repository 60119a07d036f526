/*
 * Builds and shows a modeless help window whose HTML text depends on the RemoteRunKind it is
 * given. The constructor asks html(kind) for the page, which joins the shared STYLE head, one
 * kind-specific section and the common section about running jobs, then closes the body. The page
 * is shown read-only in a scrolling JEditorPane, and clicked links are handed to the desktop
 * browser. showDialog builds and shows a new dialog on each call; the window passed in supplies
 * only icons and position, never the parent.
 */
package de.quavario.studio.runOnServer;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

/**
 * A window with the setup instructions for running MATSim on a server of the given kind;
 * links in the text open in the browser via {@link Desktop#browse}.
 */
public class ServerSetupGuideDialog extends JDialog {

	/**
	 * Fixed because JDialog is Serializable; the dialog holds no state of its own beyond its Swing
	 * components.
	 */
	private static final long serialVersionUID = 1L;

   /**
    * Opening of every page html() returns: the head with the stylesheet and an open body tag,
    * which html() closes with "</body></html>", so the two must stay paired. Swing's HTML renderer
    * supports only part of CSS, so new rules may be silently ignored; the note class styles the
    * paragraphs marked class='note' in the section texts.
    */
   private static final String STYLE = "<html><head><style>"
                                       + "body { font-family: sans-serif; font-size: 12px; margin: 14px 18px; }"
                                       + "h1 { font-size: 17px; margin: 0 0 4px 0; }"
                                       + "h2 { font-size: 14px; margin: 16px 0 4px 0; border-bottom: 1px solid #ccc; }"
                                       + "pre { font-family: monospaced; font-size: 11px; padding: 6px 8px; border: 1px solid #ccc; }"
                                       + ".note { font-size: 11px; font-style: italic; }"
                                       + "</style></head><body>";

	/**
	 * The owner may be null: then no icons are copied and setLocationRelativeTo(null) centres the
	 * dialog on the screen.
	 */
	public ServerSetupGuideDialog(Window owner, RemoteRunKind kind) {
        // A null Window as parent makes the dialog ownerless, so it is not minimised, hidden or
        // kept on top together with the calling window; MODELESS lets the user keep working in
        // other windows while reading. The title is the kind's title plus a fixed suffix.
        super((Window) null, kind.title() + " – Setup Guide", Dialog.ModalityType.MODELESS);
		// Copies the owner's icons because an ownerless dialog would otherwise not show the
		// application's icon; skipped when there is no owner.
		if (owner != null)
			setIconImages(owner.getIconImages());
		// Closing from the title bar releases the window just like the Close button; since
		// showDialog makes a new dialog each time, merely hiding it would keep old dialogs alive.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());

       // The text/html content type makes the pane parse the string with Swing's HTML editor kit;
       // the page is built anew for each dialog from the given kind.
       JEditorPane pane = new JEditorPane("text/html", html(kind));
		// Must stay non-editable: the HTML editor kit only fires hyperlink events for panes that
		// are not editable, so the links below would stop working otherwise.
		pane.setEditable(false);
       // Hyperlink events also arrive when the mouse enters or leaves a link; only ACTIVATED, a
       // click, opens anything.
       pane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				// Any failure is swallowed, whether the URL cannot be turned into a URI or the
				// browser cannot be started, so a failed click simply leaves the dialog as it is.
				try {
					// getURL() is null for an href that cannot be resolved to a URL, and desktop
					// support is missing on some platforms; in both cases the click does nothing.
					if (Desktop.isDesktopSupported() && e.getURL() != null)
						Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (Exception ignored) {
				}
			}
		});
		JScrollPane scroll = new JScrollPane(pane);
        // The preferred size sits on the scroll pane, not the editor, so pack() sizes the window
        // from these 760 by 620 pixels instead of from the full page height; the rest scrolls.
        scroll.setPreferredSize(new Dimension(760, 620));
		add(scroll, BorderLayout.CENTER);

		// Calls the same dispose() the window's close box triggers through DISPOSE_ON_CLOSE.
		JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
		// A right-aligned flow panel keeps the button at its natural size at the bottom right
		// instead of stretching it across the SOUTH area.
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(close);
		add(south, BorderLayout.SOUTH);

		// pack() must come before setLocationRelativeTo so the final size is known when the dialog
		// is centred on the owner.
		pack();
		setLocationRelativeTo(owner);
		// Deferred until the current event is done, so moving the caret to the start happens after
		// the pane is set up and the guide opens scrolled to its heading.
		SwingUtilities.invokeLater(() -> pane.setCaretPosition(0));
	}

	/** Shows the guide next to the given window; the dialog itself is created without a parent. */
	public static void showDialog(Window owner, RemoteRunKind kind) {
		// setVisible returns at once because the dialog is modeless, so several guides, even for
		// the same kind, can be open at the same time.
		new ServerSetupGuideDialog(owner, kind).setVisible(true);
	}

	/**
	 * Static and needs no dialog, so a guide page can be produced without opening a window; the
	 * result is a complete HTML document.
	 */
	static String html(RemoteRunKind kind) {
       // A switch expression over the enum without a default must cover every constant, so adding
       // a RemoteRunKind constant fails to compile until it gets a case here; a null kind throws
       // NullPointerException.
       String body = switch (kind) {
			case SSH_SERVER -> sshServer();
			case ORACLE_CLOUD -> oracle();
			case AWS_EC2 -> aws();
			case SLURM -> slurm();
		};
        // Order matters: head and styles first, then the kind-specific steps, then the shared
        // section on running jobs, then the closing tags.
        return STYLE + body + common() + "</body></html>";
	}

	/**
	 * Guide for any Linux host reachable over SSH; its numbered headings are steps, and the bold
	 * words name the dialog's tabs and buttons the user should look for.
	 */
	private static String sshServer() {
       // Inside the Java string, HTML attributes use single quotes and a literal greater-than sign
       // is written as &gt;, which keeps the text valid both as Java and as HTML.
       return "<h1>Run MATSim on your own server (e.g. Hetzner)</h1>"
               + "<p class='note'>Any Linux machine you can reach with SSH works. Hetzner Cloud is a cheap option billed by the hour.</p>"
               + "<h2>1. Create a server</h2>"
               + "<p>Sign in at <a href='https://console.hetzner.cloud'>console.hetzner.cloud</a>, create a project, then <b>Add Server</b>: image <b>Ubuntu 24.04</b>, a location near you, and a type with enough memory for your scenario (shared vCPUs for small runs, dedicated vCPUs for long or large ones). Add your public SSH key (step 2).</p>"
               + "<p class='note'>You pay while the server <b>exists</b> – powering it off does not stop the charges. Download the results and delete the server when you are done.</p>"
               + "<h2>2. SSH key</h2>"
               + "<p>If you do not have a key yet, create one on your computer:</p>"
               + "<pre>ssh-keygen -t ed25519 -C \"matsim-server\"</pre>"
               + "<p>Paste the <b>public</b> key (<code>~/.ssh/id_ed25519.pub</code>) into Hetzner's SSH key field. In the <b>Connection</b> tab, select the <b>private</b> key (<code>~/.ssh/id_ed25519</code>); enter its passphrase if it has one.</p>"
               + "<h2>3. Connect and prepare</h2>"
               + "<p><b>Host</b>: the server's public IPv4. <b>User</b>: <code>root</code>. Press <b>Check Server</b>. If Java is missing, press <b>Install Java</b> (installs Java 21 with the system's package manager).</p>";
	}

	/**
	 * Longest section, for the ORACLE_CLOUD kind; it adds a free-or-paid list, a network step
	 * before the machine step, and a troubleshooting note for connection errors.
	 */
	private static String oracle() {
        // The "\n" in the pre blocks become line breaks because pre keeps whitespace; the same
        // character outside pre would render as a single space.
        return "<h1>Run MATSim on Oracle Cloud</h1>"
                + "<p class='note'>A machine in your own Oracle Cloud account – each user brings their own account; QuavaRio only connects to the machine with SSH. Start with the free machine, move to a larger paid one when the scenario needs it: the steps are the same.</p>"
               + "<h2>Free or paid</h2>"
                + "<ul>"
                + "<li><b>Always Free</b> is not a separate product but an allowance on every Oracle Cloud account: Ampere A1 (ARM) compute in your <b>home region</b>, according to Oracle's documentation currently <b>2 OCPUs and 12 GB of memory</b> (it was 4 OCPUs / 24 GB before mid-2026), plus 200 GB of block storage. Enough for small and medium scenarios (a heap of about 10 GB). Check the current figures: <a href='https://docs.oracle.com/en-us/iaas/Content/FreeTier/freetier_topic-Always_Free_Resources.htm'>Always Free Resources</a>.</li>"
                + "<li><b>Paid</b>: upgrade the account to <i>Pay As You Go</i> and choose as many cores and as much memory as the run needs – ARM (<i>VM.Standard.A1.Flex</i>) or x86 (the <i>VM.Standard.E…Flex</i> shapes). The free allowance is counted first, the rest is billed. Oracle's price list says what a stopped machine still costs (at least its disk).</li>"
                + "<li>Java runs on ARM unchanged; nothing in the MATSim JAR depends on the processor.</li>"
                + "</ul>"
               + "<h2>1. Account</h2>"
               + "<p>Sign up at <a href='https://www.oracle.com/cloud/free/'>oracle.com/cloud/free</a>. A credit card is needed for the identity check; the free allowance is not charged. Choose the <b>home region</b> carefully – it cannot be changed, and the free machines exist only there.</p>"
               + "<h2>2. Create the network first (VCN Wizard)</h2>"
                + "<p>Create the network on its own <b>before</b> the machine – the network part of the <i>Create instance</i> form is easy to get stuck in."
                + " <i>&#9776; Menu &gt; Networking &gt; Virtual cloud networks</i>, check that the <b>Compartment</b> (top left) is your root compartment, then"
                + " <i>Actions &gt; Start VCN Wizard</i> &gt; <b>Create VCN with Internet Connectivity</b>. Enter a name (e.g. <code>matsim-vcn</code>), leave everything else, <b>Next</b>, <b>Create</b>."
                + " The wizard creates the network, a public subnet, the internet gateway and the rule that lets SSH (port 22) in.</p>"
                + "<p class='note'>Do <b>not</b> use the plain <i>Create VCN</i> button: it makes an empty network – no subnet, no internet gateway – so the instance form offers no subnet,"
                + " and a machine in it cannot be reached. Its <i>IPv4 CIDR Blocks</i> field only accepts a value after you press <b>Enter</b> (e.g. <code>10.0.0.0/16</code>)."
                + " Created such a network already? Delete it and run the wizard.</p>"
               + "<h2>3. Create the machine</h2>"
               + "<p><i>Compute &gt; Instances &gt; Create instance</i>:</p>"
                + "<ul>"
                + "<li><b>Image:</b> Canonical Ubuntu 24.04 (user <code>ubuntu</code>). Oracle Linux works too (user <code>opc</code>).</li>"
                + "<li><b>Shape:</b> <i>Ampere &gt; VM.Standard.A1.Flex</i>. For the free machine set OCPUs and memory to the Always Free amount – the console marks it <i>Always Free-eligible</i>; for a paid one choose what the scenario needs.</li>"
                + "<li><b>Networking:</b> <i>Select existing virtual cloud network</i> &gt; the wizard's network, <i>Select existing subnet</i> &gt; its <b>public</b> subnet, and switch on <b>Automatically assign public IPv4 address</b>.</li>"
                + "<li><b>SSH keys:</b> there is no password – you log in with a key. Either <i>Generate a key pair for me</i> and <b>save the private key</b> right away (it is shown only once), or upload your own public key (see below).</li>"
                + "<li><b>Boot volume:</b> raise it (e.g. 100 GB) – run outputs need room.</li>"
                + "</ul>"
                + "<p class='note'>The <b>Create</b> button does nothing? Scroll through the form for a red message – usually an empty SSH key section or a missing subnet. \"Out of capacity\" means the region has no free ARM machine right now. Try another availability domain, or try again later. Many users report that upgrading the account to Pay As You Go helps; what stays within the Always Free amounts is still not charged.</p>"
               + "<h2>4. SSH key</h2>"
               + "<p>A key Oracle generated: put it somewhere safe and make it readable only for you, e.g. on macOS or Linux:</p>"
               + "<pre>mv ~/Downloads/ssh-key-*.key ~/.ssh/oracle.key\nchmod 600 ~/.ssh/oracle.key</pre>"
               + "<p>Your own key: create one if you have none, and upload the <b>public</b> part (<code>~/.ssh/id_ed25519.pub</code>) to Oracle:</p>"
               + "<pre>ssh-keygen -t ed25519 -C \"matsim-server\"</pre>"
               + "<p class='note'><code>ssh-keygen</code> asks for a <b>passphrase</b>. It protects the key file on your computer and never goes to Oracle. Empty is simplest; with one, a stolen key file is useless. If you set one, type it into <b>Key passphrase</b> in the Connection tab (it is never saved).</p>"
               + "<h2>5. Connect and prepare</h2>"
               + "<p>Wait until the instance shows <b>Running</b>, then another minute or two. <b>Host</b>: the instance's <b>public</b> IP (instance details, <i>Primary VNIC</i> – not the private <code>10.0.x.x</code> one)."
               + " <b>Port</b>: 22. <b>User</b>: <code>ubuntu</code> (<code>opc</code> on Oracle Linux)."
                + " <b>SSH key</b>: the <b>private</b> key file. Press <b>Check Server</b>, then <b>Install Java</b>."
                + " <b>Check Server</b> also fills in <b>Memory</b> (GB RAM for Java) in <i>Start New Job</i> to suit the machine.</p>"
               + "<p class='note'><b>Connection refused</b>: the machine is still booting, the IP is the private one, or the port is not 22."
                + " <b>Connection timed out</b>: no public IP, or the network was not made with the wizard (no internet gateway or no rule for port 22 – <i>Networking &gt; your VCN &gt; Security Lists</i>)."
               + " <b>Permission denied</b>: wrong user name or wrong key file.</p>"
               + "<h2>Good to know</h2>"
                + "<ul>"
                + "<li>Oracle may reclaim Always Free machines that stay idle for 7 days (low CPU, network and memory use). A free machine that only runs now and then can be affected – download results soon and keep your scenario on your own computer.</li>"
                + "<li>Only port 22 (SSH) is needed; no firewall changes.</li>"
                + "<li>Changed the machine's size? Press <b>Check Server</b> again – <b>Memory</b> follows the machine.</li>"
                + "</ul>";
	}

	/**
	 * Section for the AWS_EC2 kind: costs first, then account and region, launch, key file,
	 * connection and housekeeping, each as its own h2.
	 */
	private static String aws() {
       // The key file commands are shown in a pre block so they keep their line breaks and can be
       // copied as typed.
       return "<h1>Run MATSim on Amazon AWS (EC2)</h1>"
               + "<p class='note'>A virtual machine (an <i>EC2 instance</i>) in your own AWS account – QuavaRio only connects to it with SSH, exactly like to any other server. You pay by the second while it runs.</p>"
               + "<h2>Cost in one paragraph</h2>"
                + "<ul>"
                + "<li>A <b>running</b> instance is billed for its type (e.g. <i>m7g.xlarge</i>: 4 vCPU, 16 GB; <i>r7g.2xlarge</i>: 8 vCPU, 64 GB for large populations). Check the price in the console before you launch.</li>"
                + "<li>A <b>stopped</b> instance costs only its disk (EBS volume). <b>Terminate</b> it – and the volume goes too – once the results are downloaded.</li>"
                + "<li>Set a <b>budget alert</b> (<i>Billing &gt; Budgets</i>) so a forgotten machine does not run for a month.</li>"
                + "<li>Graviton (ARM, types ending in <i>g</i>) is cheaper per core; Java runs on it unchanged.</li>"
                + "</ul>"
               + "<h2>1. Account and region</h2>"
               + "<p>Sign in at <a href='https://console.aws.amazon.com'>console.aws.amazon.com</a>. Pick a <b>region</b> near you (top right, e.g. <i>Europe (Frankfurt)</i>) – instances, key pairs and security groups exist per region, so keep the same one throughout.</p>"
               + "<h2>2. Launch the instance</h2>"
               + "<p><i>EC2 &gt; Instances &gt; Launch instances</i>:</p>"
                + "<ul>"
                + "<li><b>Name:</b> e.g. <code>matsim</code>.</li>"
                + "<li><b>Image (AMI):</b> <i>Ubuntu Server 24.04 LTS</i> (user <code>ubuntu</code>). Amazon Linux works too (user <code>ec2-user</code>). Choose the <b>64-bit (Arm)</b> variant for a Graviton type, <b>64-bit (x86)</b> otherwise – it must match the type.</li>"
                + "<li><b>Instance type:</b> enough memory for the scenario (see above).</li>"
                + "<li><b>Key pair:</b> <i>Create new key pair</i>, type <b>ED25519</b>, format <b>.pem</b>. The private key downloads once – keep it.</li>"
                + "<li><b>Network settings:</b> the default VPC is fine – AWS creates it with every account, so there is no network to build first. Leave <b>Auto-assign public IP</b> on <i>Enable</i>."
                + " <b>Security group:</b> <i>Create security group</i> with <i>Allow SSH traffic from</i> <b>My IP</b> (safer than <i>Anywhere</i>).</li>"
                + "<li><b>Storage:</b> raise the root volume (e.g. 100 GB, gp3) – run outputs need room.</li>"
                + "</ul>"
               + "<p class='note'>No password: you log in with the key. \"vCPU limit exceeded\" on a new account means AWS has to raise your quota first: <i>Service Quotas &gt; Amazon EC2 &gt; Running On-Demand Standard instances</i>, request more vCPUs.</p>"
               + "<h2>3. The key file</h2>"
               + "<p>On macOS or Linux move it out of Downloads and make it readable only for you – SSH refuses a key others can read:</p>"
               + "<pre>mv ~/Downloads/matsim.pem ~/.ssh/\nchmod 400 ~/.ssh/matsim.pem</pre>"
               + "<p>In the <b>Connection</b> tab, select this file as <b>SSH key file</b>. A key AWS created has no passphrase.</p>"
               + "<h2>4. Connect and prepare</h2>"
               + "<p>Wait until the instance shows <b>Running</b> and its status checks pass. <b>Host</b>: its <b>Public IPv4 address</b> (instance details – not the private <code>172.31.x.x</code> one)."
               + " <b>User</b>: <code>ubuntu</code> (<code>ec2-user</code> on Amazon Linux). Press <b>Check Server</b>, then <b>Install Java</b>. <b>Check Server</b> also fills in <b>Memory</b> to suit the machine.</p>"
               + "<p class='note'><b>Connection timed out</b>: the security group does not allow SSH from your current IP (your IP changed? edit the inbound rule, <i>My IP</i> again) or the instance has no public IP."
               + " <b>Permission denied (publickey)</b>: wrong user name or key file. <b>Connection refused</b>: still booting.</p>"
               + "<h2>Good to know</h2>"
                + "<ul>"
                + "<li><b>Stop</b> the instance between runs, <b>terminate</b> it when you are done. After a stop and start the public IP changes – put the new one into <b>Host</b> (or attach an <i>Elastic IP</i>).</li>"
                + "<li>Changed the instance type? Press <b>Check Server</b> again – <b>Memory</b> follows the machine.</li>"
                + "</ul>";
	}

	/**
	 * Section for the SLURM kind; the job fields it names, partition, account, time limit, CPUs,
	 * memory and setup lines, share their names with the components of SlurmOptions, and the
	 * sbatch check matches ServerInfo.hasSbatch.
	 */
	private static String slurm() {
       // The advice to keep the heap about 2 GB below the job's memory agrees with
       // ServerInfo.suggestHeapGb only up to 20 GB, where max(2, ceil(10%)) is still 2: 16 GB
       // gives 14; at 32 GB the reserve is ceil(3.2) = 4, giving 28.
       return "<h1>Run MATSim on a SLURM cluster</h1>"
               + "<p class='note'>University and institute compute clusters usually queue jobs with SLURM. QuavaRio logs into the cluster's login node with SSH, uploads the run and submits it with <code>sbatch</code>; the job then runs on a compute node when the queue gets to it.</p>"
               + "<h2>1. Ask your cluster's admins</h2>"
               + "<ul>"
               + "<li>the <b>login node</b> host name and your user name (and whether you need a VPN);</li>"
               + "<li>the <b>partition</b> and, if required, the <b>account</b> (project) to charge;</li>"
               + "<li>how to get <b>Java 21</b> – usually a module, e.g. <code>module load java/21</code>;</li>"
               + "<li>where runs should go: a directory the compute nodes can see (often your home or a <code>/scratch</code> or project directory) – put it in <b>Remote Dir</b>;</li>"
               + "<li>the time and memory limits of the partition.</li>"
               + "</ul>"
               + "<p class='note'>Logins that ask for a one-time code (two-factor) are not supported. Connect the VPN before you press Check Server.</p>"
               + "<h2>2. Connection</h2>"
               + "<p>Host, user and SSH key as for any SSH server. <b>Check Server</b> reports the login node (not the compute nodes), whether <code>sbatch</code> is found, and the Java version after running your <b>Setup lines</b>. Install Java is not offered – software on a cluster comes from its modules.</p>"
               + "<h2>3. The job</h2>"
               + "<p>The fields of <b>Start New Job</b> become the job's <code>#SBATCH</code> lines: partition, account, time limit (<code>HH:MM:SS</code> or <code>D-HH:MM:SS</code>), CPUs and memory (one node, one task)."
               + " <b>Setup lines</b> run before Java, e.g.:</p>"
               + "<pre>module purge\nmodule load java/21</pre>"
               + "<p>Keep <b>Memory</b> (the Java heap, <code>-Xmx</code>) about 2 GB below the job's memory; QuavaRio fills it in when you change the job's memory."
               + " The status column shows <i>Queued</i> while the job waits, <i>Running</i>, and at the end what SLURM reports (time limit, out of memory, cancelled). <b>Stop Job</b> cancels it with <code>scancel</code>.</p>";
	}

	/**
	 * Appended to every kind's section, so text here must hold for plain SSH hosts, cloud machines
	 * and SLURM clusters alike.
	 */
	private static String common() {
       // The &lt; and &gt; entities show the angle brackets around run literally; written raw they
       // would be parsed as an unknown tag and vanish from the page.
       return "<h2>Running and getting the results</h2>"
               + "<ul>"
               + "<li><b>Start New Job</b>: leave <b>Run class</b> empty to start the JAR's own main class, or name one (e.g. <code>org.matsim.project.RunMatsim</code>) – the command then uses <code>-cp</code> instead of <code>-jar</code>. <b>Extra arguments</b> go after the config file.</li>"
               + "<li><b>Start New Job</b> uploads the working directory (with subfolders, but without output folders) into a new folder for each run, so changed files always go up. The MATSim JAR is compared by content and uploaded only when it changed.</li>"
               + "<li><b>Job Overview</b> shows status, iteration and size of every run; tick <i>Auto-refresh</i> to follow it – you hear a beep when a run ends.</li>"
               + "<li><b>Download Results</b> fetches what the run wrote (without the uploaded inputs, and without the <code>ITERS</code> folders unless you tick them) into <code>server-runs/&lt;run&gt;</code> of your working directory, and can load it right away.</li>"
               + "<li><b>Delete on Server</b> frees the disk once the results are safe.</li>"
               + "</ul>";
	}
}

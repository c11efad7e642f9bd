/*
 * Creates and starts a new SSH client on each call, so every caller gets its own running client.
 */
package hydraulic.shell

import org.apache.sshd.client.SshClient
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier

internal object ShellCompanionSshClientClosure : () -> SshClient {
    override fun invoke(): SshClient {
        val client = SshClient.setUpDefaultClient()
        // Server keys are checked against known hosts, and hosts with no entry go to a verifier
        // that rejects them.
        client.serverKeyVerifier = DefaultKnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE)
        client.start()
        return client
    }
}

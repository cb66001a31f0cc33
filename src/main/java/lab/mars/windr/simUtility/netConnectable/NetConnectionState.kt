/*
 * Computes a weight for every pair of simulation agents and decides which pairs count as
 * connected. It then serves the latest results as JSON over TCP. record rebuilds both maps and
 * swaps them in through volatile fields, so the socket thread reads whole snapshots. The port is
 * bound at construction, and init starts the serving thread.
 */
package lab.mars.windr.simUtility.netConnectable

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ServerSocket

import kotlin.text.Charsets

import lab.mars.windr.agentSimArch.agent.Agent
import lab.mars.windr.agentSimArch.game.Global
import lab.mars.windr.agentSimArch.game.IVCSCommittee

import org.json.JSONObject

class NetConnectionState(private val weightCalculator: WeightCalculator) : IVCSCommittee, Runnable {

    @Volatile
    var netConnectionWeightList: HashMap<String, Map<String, Float>> = HashMap()
    @Volatile
    var netConnectableList: HashMap<String, List<String>> = HashMap()

    val serverSocket: ServerSocket

    init {
        // Construction fails if port 10000 is already taken, and the port then stays bound until
        // the single client disconnects.
        serverSocket = ServerSocket(10000)
    }

    override fun commit() {
    }

    override fun init() {
        val thread = Thread(this, "threadForSocket")
        thread.start()
    }

    override fun record(allStateMapContainer: Map<String, Any>?) {

        val agentList = Global.findAgents(Agent::class.java)
        val weightResult: HashMap<String, Map<String, Float>> = HashMap()
        val dealtResult: HashMap<String, List<String>> = HashMap()
        val listSize = agentList.size

        // Every ordered pair is visited, so A→B and B→A are computed separately. With three
        // agents, that makes six calculations, two per agent.
        for (i in 0 until listSize) {
            val firstAgent = agentList[i]
            val weightMap: HashMap<String, Float> = HashMap()
            val netMap = ArrayList<String>()
            for (j in 0 until listSize) {

                if (i == j)
                    continue
                else {
                    val secondAgent = agentList[j]
                    val weight = weightCalculator.calculate(firstAgent, secondAgent)

                    // Every weight is stored, but only pairs that dealWeight accepts enter the
                    // connectable list.
                    if (weightCalculator.dealWeight(weight))
                        netMap.add(secondAgent.getID())
                    weightMap.put(secondAgent.getID(), weight);
                }
            }
            weightResult.put(firstAgent.getID(), weightMap)
            dealtResult.put(firstAgent.getID(), netMap)
        }

        // Replacing the maps rather than filling them in place means a concurrent reader never
        // sees half-built results.
        netConnectionWeightList = weightResult
        netConnectableList = dealtResult
    }

    override fun run() {
        // Serves a single client, answering weight/result queries line by line
        val clientSocket = serverSocket.accept()
        println("accept " + clientSocket.inetAddress.hostAddress)
        val br = BufferedReader(InputStreamReader(clientSocket.getInputStream(), Charsets.UTF_8))
        val pw = PrintWriter(clientSocket.getOutputStream())
        while (true) {
            // A command must match a whole line exactly. A null line means the client closed its
            // end, which ends the loop. Before any agents are recorded, the reply is {}.
            when (val inputLine = br.readLine()) {
                null -> break
                NetInstructions.Instance.GetWeight -> {
                    // Nested maps become nested JSON objects keyed by agent ID.
                    val jsonObject = JSONObject(netConnectionWeightList)
                    val jsonString = jsonObject.toString()
                    pw.println(jsonString)
                    pw.flush()
                    continue
                }
                NetInstructions.Instance.GetResult -> {
                    val jsonObject = JSONObject(netConnectableList)
                    val jsonString = jsonObject.toString()
                    pw.println(jsonString)
                    pw.flush()
                    continue
                }
                else -> {
                    pw.println("invalid command")
                    pw.flush()
                }
            }
        }
        // The service ends with its client, and frees its port.
        clientSocket.close()
        serverSocket.close()
    }
}
